#!/bin/bash
# Starts the back-end stand-in, runs the build and the tests against it, then stops the stand-in.
cd "$(dirname "$0")/../.."
bash stubs/server/start.sh
trap 'bash stubs/server/stop.sh' EXIT
mvn -B test "$@"
