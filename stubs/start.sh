#!/usr/bin/env bash
# Builds the mod with the stand-ins and starts the host console (stand-in of the game and loader).
# Pass --vanilla to run against a server without the mod.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests package >&2
exec java -Djdk.net.hosts.file=stubs/hosts -Djava.security.properties=stubs/jvm.security \
    -Djavax.net.ssl.trustStore=stubs/netease/truststore.p12 \
    -Djavax.net.ssl.trustStorePassword=changeit \
    -Dstandin.gameDir=run \
    -cp "target/classes:$(cat target/classpath.txt)" standin.host.Host "$@"
