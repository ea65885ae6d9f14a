#!/bin/bash
# Usage: src-prep.sh BASEDIR OUT   (run by exec-maven-plugin in generate-sources)
# Lays the main Kotlin sources out in OUT: src/main/java and stubs/.
set -euo pipefail
B="$1"; OUT="$2"
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$B/src/main/java/." "$OUT/"
[ -d "$B/stubs" ] && cp -r "$B/stubs/." "$OUT/"
exit 0
