#!/bin/bash
# The start: builds the app and its hosts, then runs MainActivity under Robolectric with the
# stand-ins (stubs/host/com/obteto/host/Start.kt). Remote-control keys come one a line on standard
# input; the screen's texts go to standard output (PNGs to target/screens/ where native graphics load).
#   Usage: tools/start.sh [--mobile]      (--mobile: MobileMainActivity on a phone-sized screen)
# Extra JVM options (e.g. -Drobolectric.logging=stdout for the app's log) may be given in JAVA_OPTS.
set -euo pipefail
cd "$(dirname "$0")/.."
OPTS=()
if [ "${1:-}" = --mobile ]; then OPTS+=(-Dstart.mobile=true); fi
# The app's hosts resolve to the portal stand-in (stubs/host/hosts), whose certificate it trusts.
OPTS+=(-Djdk.net.hosts.file=stubs/host/hosts -Djavax.net.ssl.trustStore=target/portal-tls/trust.p12
  -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12)
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start-classpath.txt </dev/null >&2
CP=target/test-classes:target/classes:$(tr ':' '\n' < target/start-classpath.txt | grep -v '\.aar$' | paste -sd: -)
exec java -Drobolectric.usePreinstrumentedJars=false "${OPTS[@]}" ${JAVA_OPTS:-} -cp "$CP" com.obteto.host.Start
