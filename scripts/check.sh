#!/usr/bin/env bash
# Developer check: aapt + javac over src/main/java and stubs/sdk/java, all errors to target/check-errors.txt.
cd "$(dirname "$0")/.."
exec 9>/tmp/kk-check.lock; flock 9
T=$PWD/target; OUT=$T/check-errors.txt
[ -s "$T/cp.txt" ] || mvn -q -o -B initialize dependency:build-classpath -Dmdep.outputFile="$T/cp.txt" >/dev/null
{
  echo "== aapt"; bash scripts/prepare-android.sh 2>&1 | grep -v '^$'
  echo "== javac"
  rm -rf "$T/check-classes"; mkdir -p "$T/check-classes"
  find src/main/java stubs/sdk/java "$T/generated-sources/r" -name '*.java' 2>/dev/null > "$T/check-sources.txt"
  GLIDE=$(find ~/.m2/repository/com/github/bumptech/glide/compiler/4.9.0 -name '*.jar' | head -1)
  javac -nowarn -encoding UTF-8 -source 1.8 -target 1.8 -Xmaxerrs 100000 -d "$T/check-classes" \
     -cp "$T/aar-classes:$(cat "$T/cp.txt")" -processorpath "$GLIDE:$HOME/.m2/repository/com/github/bumptech/glide/annotations/4.9.0/annotations-4.9.0.jar" @"$T/check-sources.txt" 2>&1
} > "$OUT" 2>&1
echo "errors: $(grep -c ': error:' "$OUT") (see $OUT)"
