#!/usr/bin/env bash
# Fails when aapt gives a resource an id that the committed R.java does not hold under that name.
# $1: the folder aapt -J wrote into.
set -eu
committed=src/main/java/com/galnovio/freshface/R.java
made=$(find "$1" -name R.java | head -1)
bad=$(grep -oE 'int [A-Za-z0-9_]+=0x[0-9a-f]+' "$made" | sort -u | comm -23 - <(grep -oE 'int [A-Za-z0-9_]+=0x[0-9a-f]+' "$committed" | sort -u) || true)
if [ -n "$bad" ]; then echo "Resource ids that R.java does not give (pin them in res/values/public.xml):"; echo "$bad"; exit 1; fi
