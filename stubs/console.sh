#!/usr/bin/env bash
# Builds what is needed and starts the device console (stubs/DeviceConsole.kt) with the terminal
# server stand-in (stubs/TerminalServerStandIn.kt); options: --zebra, --datawedge VERSION,
# --password TEXT.
# Maven runs without standard input, so that every typed line reaches the console.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/console.classpath < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/console.classpath)" \
    com.evdevo.warehouseterminal.stubs.DeviceConsole "$@"
