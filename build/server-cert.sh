#!/usr/bin/env bash
# Network setting for the server stand-in (run by exec-maven-plugin in generate-test-resources).
# Writes into <dir>, once (skipped when all three files exist):
#  - server.p12:     the server's key and a self-signed certificate for the app's API hosts,
#                    made here with keytool;
#  - truststore.p12: that certificate alone, the trust store of the test and start JVMs;
#  - hosts:          the file for -Djdk.net.hosts.file: the API hosts (and this machine's own
#                    names, which the JVM then no longer finds elsewhere) on the loopback address.
# Arguments: <dir> <store password> <loopback address>
set -euo pipefail
dir=$1; pass=$2; address=$3
hosts="api.example service.example server.example devices.example routes.example trackme.example tracker.example"

if [ -f "$dir/server.p12" ] && [ -f "$dir/truststore.p12" ] && grep -qs "^$address api.example$" "$dir/hosts"; then
  exit 0
fi
rm -rf "$dir"
mkdir -p "$dir"

san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
keytool -genkeypair -noprompt -alias api -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=api.example" -ext "SAN=${san%,}" \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass"
keytool -exportcert -alias api -keystore "$dir/server.p12" -storetype PKCS12 -storepass "$pass" \
  -file "$dir/api.cer"
keytool -importcert -noprompt -alias api -file "$dir/api.cer" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass "$pass"

{
  echo "127.0.0.1 localhost $(hostname)"
  for h in $hosts; do echo "$address $h"; done
} > "$dir/hosts"
