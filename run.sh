#!/usr/bin/env bash
# Starts the launcher from this checkout: ./run.sh [--help | --selftest | --headless-launch ...].
# JAVA_OPTS adds JVM options (for example the stand-ins' hosts file and trust store).
set -e
cd "$(dirname "$0")"
if [ ! -f target/classpath.txt ] || [ ! -d target/classes ]; then
    mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
fi
exec java -Dskiko.renderApi=SOFTWARE $JAVA_OPTS -cp "target/classes:$(cat target/classpath.txt)" dev.felix.ellice.launcher.LauncherKt "$@"
