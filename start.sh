#!/usr/bin/env bash
# Builds the suite if needed and starts it in MicroEmulator (pick a MIDlet from its list).
# Run it under a display, for example: xvfb-run ./start.sh
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/ecutracker.jad ] || mvn -B -q package -DskipTests
CP="$(cat target/host.classpath):target/ecutracker-stubs.jar"
exec java -cp "$CP" org.microemu.app.Main --rms file target/ecutracker.jad
