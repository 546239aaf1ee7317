#!/usr/bin/env bash
# The start: runs the stand-in (stubs/StandIn.java) on 127.0.0.1, then MainActivity under Robolectric,
# typing each line into the Walkie screen.  Usage: ./start.sh PROVIDER "line" ["line" ...]
set -eu
cd "$(dirname "$0")"
provider=$1; shift
key=${VALDENO_KEY:-sk-local}
mkdir -p target
java stubs/StandIn.java 0 "$key" > target/standin.out &
trap 'kill $!' EXIT
until grep -q port target/standin.out 2>/dev/null; do sleep 0.2; done
url=http://127.0.0.1:$(cut -d' ' -f2 target/standin.out)
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dvaldeno.api.base="$url" \
  -Dstart.provider="$provider" -Dstart.key="$key" -Dstart.bridge="$url" -Dstart.lines="$(IFS='|'; echo "$*")"
