#!/usr/bin/env bash
# The start: builds the app, then runs it on its host (Robolectric) against the stand-in backend
# on 127.0.0.1, printing each screen it reaches.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile
MAVEN_OPTS="-Djava.library.path=$PWD/target/native -Drobolectric.usePreinstrumentedJars=false" \
    mvn -q -B exec:java -Dexec.mainClass=standin.host.AppStart -Dexec.classpathScope=test
