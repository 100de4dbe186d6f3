#!/usr/bin/env bash
# Runs the example MIDlet in MicroEmulator's Headless against the stand-in servers of stubs/,
# shows the example's log and the reports the stand-in received, then ends both.
set -u
cd "$(dirname "$0")/.."
out=target/example
mkdir -p "$out"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile="$out/classpath.txt" -Dmdep.includeScope=test || exit 1
classpath="target/classes:target/test-classes:$(cat "$out/classpath.txt")"

java -cp "$classpath" stub.AnalyticsServerStub 0 > "$out/servers.log" 2>&1 &
servers=$!
for _ in $(seq 100); do
    url=$(sed -n 's/^Configuration service: //p' "$out/servers.log")
    [ -n "$url" ] && break
    sleep 0.1
done

# The library's cache worker is no daemon thread, so the emulator stays after notifyDestroyed.
java -Djava.awt.headless=true -Dnac.css.url="$url" -cp "$classpath" org.microemu.app.Headless \
    --appclassloader system --impl stub.OpenCountRecordStoreManager org.example.ExampleMIDlet > "$out/example.log" 2>&1 &
example=$!
received='^REPORT .*"et":"9","ev":"sessionClose"'
for _ in $(seq 300); do
    grep -q "$received" "$out/servers.log" && break
    sleep 0.1
done
kill "$example" "$servers"
wait "$example" "$servers" 2>/dev/null

echo "== The example's log"
grep '^\[analytics\]' "$out/example.log"
echo "== What the stand-in servers received"
cat "$out/servers.log"
grep -q "$received" "$out/servers.log"
