#!/usr/bin/env bash
# Builds the JNI stand-in libraries (stubs/jni/*.c) for the native methods of the app's own
# classes: Protocol_APIs loads "videonetclient-lib" and "Protocol_APIs", AVMediaPlayer "avmp_jni".
# usage: build-jni.sh <project dir> <build dir>   -> <build dir>/native/lib<name>.so
set -euo pipefail
base=${1:?project dir}
out=${2:?build dir}/native
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
build() {  # <library name> <source>
  local src=$base/stubs/jni/$2 lib=$out/lib$1.so
  if [ ! -f "$lib" ] || [ "$src" -nt "$lib" ]; then
    gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" -o "$lib" "$src"
  fi
}
build videonetclient-lib videonetclient.c
build Protocol_APIs Protocol_APIs.c
build avmp_jni avmp_jni.c
