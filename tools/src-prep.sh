#!/bin/bash
# Usage: src-prep.sh BASEDIR OUT   (run by exec-maven-plugin in generate-sources)
# Lays the main Kotlin sources out in OUT: src/main/java and stubs/, less the files named in
# BASEDIR/build-excluded.txt (paths under src/main/java that do not compile yet, one a line).
set -euo pipefail
B="$1"; OUT="$2"
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$B/src/main/java/." "$OUT/"
[ -d "$B/stubs" ] && cp -r "$B/stubs/." "$OUT/"
if [ -f "$B/build-excluded.txt" ]; then
  while IFS= read -r f || [ -n "$f" ]; do
    [ -n "$f" ] && rm -f "$OUT/$f"
  done < "$B/build-excluded.txt"
fi
exit 0
