#!/usr/bin/env bash
# bash run.sh [test]: builds the app and runs its tests.
# bash run.sh start:  starts the app in Robolectric from its launcher intent and prints its screen.
# Installs Debian's aapt and framework resources when missing, and serves stubs/ (the demo POI
# stand-in) on 127.0.0.1:80 while Maven runs; the test JVM resolves its name through stubs/hosts.
set -eu
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
python3 -m http.server 80 --bind 127.0.0.1 --directory stubs >/dev/null 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
if [ "${1:-test}" = start ]; then
  mvn -B test -Dtest=AppStartTest
else
  mvn -B test
fi
