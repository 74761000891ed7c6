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
	$PSQL -U melbelor -d $DB -f "$ROOT/db/schema.sql"
	$PSQL -U melbelor -d $DB -f "$ROOT/db/data.sql"
fi
echo "PostgreSQL: database $DB on localhost:$PGPORT"
# the depiction program's stand-in (stubs/smitalk): resolve CDK and compile it now, not at the first image
"$ROOT/lib/internal/linux/smitalk.exe" </dev/null >/dev/null
