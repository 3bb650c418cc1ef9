#!/bin/sh
# Builds the hidapi stand-in (hidapi_stub.c, see its top) as build/libhidapi.so with gcc and
# OpenSSL's libcrypto (Debian: gcc, libssl-dev), and prints the folder to put first on JNA's path:
#   java -Djna.library.path="$(stubs/hidkey/build.sh)" ...
set -e
cd "$(dirname "$0")"
mkdir -p build
gcc -shared -fPIC -O2 -Wall -Wno-deprecated-declarations -o build/libhidapi.so hidapi_stub.c -lcrypto
echo "$(pwd)/build"
