#!/usr/bin/env bash
# Makes the test run's TLS certificate for the https stubs (target/stub-tls.p12, the servers' key) and a
# trust store holding it (target/stub-trust.p12, given to the JVM as javax.net.ssl.trustStore).
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f target/stub-trust.p12 ] && exit 0
mkdir -p target
rm -f target/stub-tls.p12 target/stub.cer
keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
  -ext SAN=dns:api.genius.com,dns:api.discogs.com,dns:img.discogs.com,dns:stations.example,dns:localhost \
  -keystore target/stub-tls.p12 -storetype PKCS12 -storepass changeit
keytool -exportcert -noprompt -alias stub -keystore target/stub-tls.p12 -storepass changeit -file target/stub.cer
keytool -importcert -noprompt -alias stub -file target/stub.cer -keystore target/stub-trust.p12 -storetype PKCS12 -storepass changeit
