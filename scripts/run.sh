#!/usr/bin/env bash
# Runs a command-line program of melbelor: scripts/run.sh <fully qualified class name> [arguments]
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
cd "$ROOT"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -ea --add-exports java.desktop/com.sun.imageio.plugins.jpeg=ALL-UNNAMED -DMELBELOR_DIR="$ROOT" \
	-cp "$ROOT/target/classes:$(cat target/classpath.txt)" "$@"
