#!/bin/bash
# The start: builds the app, then runs it in Robolectric with the server stand-in; commands on stdin.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test </dev/null >&2
# the JVM options the tests run with: surefire's argLine in the pom
exec java $(sed -n 's:.*<argLine>\(.*\)</argLine>.*:\1:p' pom.xml) ${PORT:+-Dserver.port=$PORT} \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" com.elnovia.icsp.AppRunner
