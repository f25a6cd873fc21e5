#!/usr/bin/env bash
# Starts the local stand-ins (stubs/StandInServer.kt) from this checkout: stubs/run.sh [--port N] [--delay-ms N].
set -e
cd "$(dirname "$0")/.."
if [ ! -f target/test-classpath.txt ] || [ ! -d target/test-classes ]; then
    mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt >&2
fi
exec java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" dev.felix.ellice.stubs.StandInServerKt "$@"
