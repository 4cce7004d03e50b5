#!/bin/bash
# Starts the charging platform server stand-in (stubs/standin) on loopback: tools/run-server.sh <port>
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/main.classpath </dev/null >&2
exec java -cp "target/classes:$(cat target/main.classpath)" standin.PlatformServer "${1:-8080}"
