#!/bin/bash
# The start: builds the app, then runs it in Robolectric with the server stand-in; commands on stdin.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED ${PORT:+-Dserver.port=$PORT} \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" com.elnovia.icsp.AppRunner
