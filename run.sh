#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator at 176x208.
# ./run.sh            Swing window (needs a display; see README for Xvfb)
# ./run.sh --headless no window, paints into an off-screen image
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
main=org.microemu.app.Main
if [ "${1:-}" = "--headless" ]; then main=org.microemu.app.Headless; export JAVA_TOOL_OPTIONS=-Djava.awt.headless=true; fi
mkdir -p target/home
# javax.* stand-ins must sit on the JVM class path; the game and its resources on the MIDlet's.
exec java -Duser.home=target/home -cp "$(cat target/cp.txt):target/classes" $main \
  --rms file --resizableDevice 176 208 --propertiesjad RealFootball.jad --appclasspath target/classes RealFootball
