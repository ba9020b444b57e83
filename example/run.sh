#!/usr/bin/env bash
# Runs the example app end to end: builds, starts the backend stand-in (stubs/) on a free loopback port,
# runs the app on Robolectric (example/host/ExampleHost plays Android and the user) and prints what the
# stand-in received, as it arrives, with the app's own lines.
set -euo pipefail
cd "$(dirname "$0")/.."

mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
classpath="target/test-classes:target/classes:$(cat target/classpath.txt)"
log=$(mktemp)
java -cp "$classpath" BackendStandIn 0 > "$log" 2>&1 &
backend=$!
tail -n +1 -f "$log" &
printer=$!
trap 'kill $backend $printer 2>/dev/null; rm -f "$log"' EXIT

until grep -q "listening on" "$log"; do sleep 0.2; done
url=$(grep -o "http://127.0.0.1:[0-9]*" "$log" | head -1)

java -cp "$classpath" -Drobolectric.usePreinstrumentedJars=false -Dzipy.uploadURL="$url" \
    org.junit.runner.JUnitCore com.prilavia.example.host.ExampleHost | grep --line-buffered -E "^(app|host|runtime):|^OK|^FAILURES|^Tests run|^[0-9]+\)|Exception"
sleep 1
