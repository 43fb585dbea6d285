#!/usr/bin/env bash
# Starts the stand-in signalling server (stubs/java/mcu_server), then launches MainActivity with
# Robolectric as its host (AppHost), with the hosts file and trust store that point the app's
# wss://mcu.example:8443/ at that server. Build first: mvn -q -DskipTests test-compile
set -euo pipefail
cd "$(dirname "$0")"
password=mcu-stand-in
cp="target/classes:target/test-classes:$(cat target/classpath.txt)"
java -Dmcu.keystore=target/mcu.p12 -Dmcu.keystore.password=$password -cp "$cp" mcu_server.SignallingServer &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/8443) 2>/dev/null; do sleep 0.2; done
java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=target/hosts \
  -Djavax.net.ssl.trustStore=target/trust.p12 -Djavax.net.ssl.trustStorePassword=$password \
  -Djavax.net.ssl.trustStoreType=PKCS12 -cp "$cp" org.alrinor.foxx.mcu_demo.AppHost
