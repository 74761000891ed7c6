#!/usr/bin/env bash
# Starts what melbelor needs on this machine: a local PostgreSQL (Debian's package) with the
# database, its user, the schema and the sample data. Used by README and .ci/run alike.
# Usage: scripts/services.sh [--reload]   (--reload drops and reloads schema and sample data)
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
PGVER=15
PGBIN=/usr/lib/postgresql/$PGVER/bin
PGDATA=$ROOT/.pgdata
PGPORT=${PGPORT:-5432}
DB=melbelor

if [ ! -x "$PGBIN/pg_ctl" ]; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql-$PGVER postgresql-contrib
fi
RDKIT_SQL=$(ls /usr/share/postgresql/$PGVER/extension/rdkit--*.sql 2>/dev/null | tail -1) || :
if [ -z "$RDKIT_SQL" ]; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql-$PGVER-rdkit
	RDKIT_SQL=$(ls /usr/share/postgresql/$PGVER/extension/rdkit--*.sql | tail -1)
fi

as_pg() { su postgres -s /bin/bash -c "$*"; }

if [ ! -f "$PGDATA/PG_VERSION" ]; then
	mkdir -p "$PGDATA" && chown postgres "$PGDATA" && chmod 700 "$PGDATA"
	as_pg "$PGBIN/initdb -D '$PGDATA' -A trust -U postgres -E UTF8 --locale=C.UTF-8" >/dev/null
fi
if ! as_pg "$PGBIN/pg_ctl -D '$PGDATA' status" >/dev/null 2>&1; then
	as_pg "$PGBIN/pg_ctl -D '$PGDATA' -w -l '$PGDATA/server.log' -o '-p $PGPORT -k /tmp -c listen_addresses=localhost' start" >/dev/null
fi

PSQL="psql -h localhost -p $PGPORT -v ON_ERROR_STOP=1 -q"
if [ "${1:-}" = "--reload" ]; then
	$PSQL -U postgres -c "drop database if exists $DB with (force)"
fi
if [ -z "$($PSQL -U postgres -tAc "select 1 from pg_database where datname = '$DB'")" ]; then
	$PSQL -U postgres -c "do \$\$ begin if not exists (select from pg_roles where rolname = 'melbelor') then create role melbelor login password 'melbelor'; end if; end \$\$"
	$PSQL -U postgres -c "create database $DB owner melbelor"
	$PSQL -U postgres -d $DB -c "create schema melbelor authorization melbelor"
	# the RDKit cartridge, its extension script run as plain SQL (PostgreSQL 15.8+ refuses its "@=" operators'
	# commutator/negator links: dropped), then the CHORD stand-in built on it (stubs/chord)
	sed -e "s#MODULE_PATHNAME#\$libdir/rdkit#g" -e '/^\\echo/d' -e "/^CREATE OPERATOR @= (/,/);/{/COMMUTATOR\|NEGATOR/d}" "$RDKIT_SQL" \
		| PGOPTIONS="-c client_min_messages=warning" $PSQL -U postgres -d $DB
	$PSQL -U melbelor -d $DB -f "$ROOT/stubs/chord/chord.sql"
	$PSQL -U melbelor -d $DB -f "$ROOT/db/schema.sql"
	$PSQL -U melbelor -d $DB -f "$ROOT/db/data.sql"
fi
echo "PostgreSQL: database $DB on localhost:$PGPORT"
# scripts served by the web app from git-ignored folders: JSME (npm jsme-editor), the Marvin stand-in (stubs/marvin),
# jQuery 1.11.1 (npm jquery) and the tablescroll stand-in (stubs/tablescroll) that the report page loads from js/jQuery/
WEBAPP=$ROOT/src/main/webapp
if [ ! -f "$WEBAPP/node_modules/jsme-editor/jsme.nocache.js" ] || [ ! -f "$WEBAPP/node_modules/jquery/dist/jquery.min.js" ]; then
	command -v npm >/dev/null || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q npm; }
	npm install -q --no-save --no-package-lock --prefix "$WEBAPP" jsme-editor@0.8.2 jquery@1.11.1 >/dev/null
fi
mkdir -p "$WEBAPP/marvin" && cp -r "$ROOT/stubs/marvin/." "$WEBAPP/marvin/"
mkdir -p "$WEBAPP/js/jQuery" && cp "$WEBAPP/node_modules/jquery/dist/jquery.min.js" "$WEBAPP/js/jQuery/jquery-1.11.1.min.js" \
	&& cp "$ROOT/stubs/tablescroll/tablescroll.js" "$WEBAPP/js/jQuery/"
# the depiction program's stand-in (stubs/smitalk): resolve CDK and compile it now, not at the first image
"$ROOT/lib/internal/linux/smitalk.exe" </dev/null >/dev/null
# GreenMail (Maven Central) as the local mail server: SMTP on localhost:25 (mail.smtp.server), the mail it got readable
# over POP3 on localhost:3110 (any password); runs in the background, its jar and log in the git-ignored .greenmail/
GM=$ROOT/.greenmail
if ! (exec 3<>/dev/tcp/localhost/25) 2>/dev/null; then
	[ -s "$GM/greenmail-standalone.jar" ] || mvn -q -B -f "$ROOT/pom.xml" dependency:copy -Dartifact=com.icegreen:greenmail-standalone:2.1.3 -Dmdep.stripVersion=true -DoutputDirectory="$GM"
	nohup java -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port=25 -Dgreenmail.pop3.hostname=127.0.0.1 -Dgreenmail.pop3.port=3110 \
		-Dgreenmail.auth.disabled -jar "$GM/greenmail-standalone.jar" </dev/null >"$GM/greenmail.log" 2>&1 &
	for i in $(seq 60); do (exec 3<>/dev/tcp/localhost/25) 2>/dev/null && break; sleep 0.5; done
fi
(exec 3<>/dev/tcp/localhost/25) 2>/dev/null || { echo "GreenMail did not start, see $GM/greenmail.log" >&2; exit 1; }
echo "GreenMail: SMTP on localhost:25, POP3 on localhost:3110"
