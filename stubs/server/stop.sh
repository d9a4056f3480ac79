#!/bin/sh
# Stops the stand-in back end started by start.sh (the app's back ends under .example, for tests and tries).
PID=$(cd "$(dirname "$0")/../.." && pwd)/target/server/server.pid
[ -f "$PID" ] && kill "$(cat "$PID")" 2>/dev/null
rm -f "$PID"
exit 0
