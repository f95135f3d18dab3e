#!/usr/bin/env bash
# Unpacks each AAR copied to <target>/aar-files: res/, AndroidManifest.xml and R.txt go to
# <target>/aars/<name>/ (for aapt), classes.jar and libs/*.jar are unzipped into <target>/classes.
set -eu
target=$1
rm -rf "$target/aars"
mkdir -p "$target/aars" "$target/classes"
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'
  done
  rm -f "$dir"/classes.jar
done
