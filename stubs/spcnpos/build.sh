#!/bin/sh
# Builds libspcnpos.so, the stand-in for the maker's native library (see spcnpos.c), into <outdir>
# with this machine's gcc, for the machine it runs on.
# usage: stubs/spcnpos/build.sh <outdir>
set -e
out=${1:?usage: build.sh <outdir>}
here=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
gcc -std=gnu99 -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out/libspcnpos.so" "$here/spcnpos.c"
