#!/bin/sh
# Makes the self-signed certificate of the portal stand-in (media-portal.example and
# speed.cloudflare.com) and the trust store for the JVM that runs the app; used by the start and
# tests (Maven generate-test-resources, or PortalServer when missing); not part of the app.
# Usage: tls.sh <dir>  ->  <dir>/server.p12 (key), <dir>/trust.p12 (-Djavax.net.ssl.trustStore), <dir>/portal.crt (curl --cacert)
set -e
dir=${1:-target/portal-tls}
[ -f "$dir/server.p12" ] && [ -f "$dir/trust.p12" ] && [ -f "$dir/portal.crt" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/trust.p12" "$dir/portal.crt"
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -alias portal \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=media-portal.example" \
  -ext "SAN=dns:media-portal.example,dns:speed.cloudflare.com"
keytool -exportcert -keystore "$dir/server.p12" -storepass changeit -alias portal -rfc -file "$dir/portal.crt"
keytool -importcert -noprompt -keystore "$dir/trust.p12" -storetype PKCS12 -storepass changeit -alias portal -file "$dir/portal.crt"
