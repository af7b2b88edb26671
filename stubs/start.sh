#!/usr/bin/env bash
# Starts the device application with examples/user-config.json beside the stand-ins of stubs/
# for the hosts that this machine lacks, then runs the print manager stand-in in the foreground.
# Ending it (quit or Ctrl-C) ends the others. MOVE_DELAY=<seconds> slows the printer's moves. Everything they write goes under run/.
set -u
cd "$(dirname "$0")/.."
top=$PWD
jar=target/device-application-1.0.jar
[ -f "$jar" ] || mvn -B -q package -DskipTests || exit 1
mkdir -p run/stubs
[ -d run/control/.git ] || bash stubs/control-folder.sh examples/user-config.json || exit 1
export PATH="$top/stubs/bin:$PATH"
export STUBS_RECORD="$top/run/stubs/calls.log"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT

python3 stubs/marlin_printer.py /dev/ttyACM0 --move-delay "${MOVE_DELAY:-0}" > run/stubs/printer.log 2>&1 &
pids+=($!)
echo "Marlin printer stand-in on /dev/ttyACM0 (pid $!): what it receives goes to run/stubs/printer.log"

STUBS_POSTS=run/stubs/posts python3 stubs/cloud_http.py 8090 stubs/cloud_files > run/stubs/web.log 2>&1 &
pids+=($!)
echo "web services stand-in on port 8090 (pid $!): requests in run/stubs/web.log, posts in run/stubs/posts/"

java -jar "$jar" examples/user-config.json > run/device.out 2>&1 &
pids+=($!)
echo "device application started (pid $!): log in run/logs/device.log, console in run/device.out"
java -cp "$jar" stubs/CloudServer.java 9500
