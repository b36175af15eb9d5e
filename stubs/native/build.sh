#!/usr/bin/env bash
# Builds the stand-ins for the app's native libraries (stubs/native/*.c, one library each) with gcc
# into the folder that the tests and the start command put on java.library.path.
#   build.sh OUT_DIR JAVA_HOME
set -euo pipefail
OUT="$1"; JH="$2"; HERE="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$OUT"
for c in "$HERE"/*.c; do
  [ -f "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$OUT/lib$(basename "$c" .c).so" "$c" -lm
done
