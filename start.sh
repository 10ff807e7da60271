#!/usr/bin/env bash
# Starts the web app in Jetty on http://localhost:8080/converter/ with the shipped config set,
# Samba on loopback (scripts/samba.sh) and the statistics stand-in (stubs/) on localhost:8089.
set -euo pipefail
cd "$(dirname "$0")"
bash scripts/samba.sh
mvn -q -ntp install -DskipTests
mvn -q -ntp -pl stubs exec:java -Dexec.mainClass=hu.ralsaria.convstat.stub.StatisticsServiceStub &
STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
mvn -ntp -pl 001_converter jetty:run
