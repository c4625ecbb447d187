#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml): puts the classes of each AAR that
# Maven copied to target/aar on the class path (test AARs on the test class path) and makes R for
# the app, its camera library and every library package with Debian's aapt, packing the resources
# and assets into target/resources.ap_ for Robolectric.
set -euo pipefail
base=$1 target=$2 framework=$3
res=() pkgs=(com.elvavik.camera)
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar-unpacked/$name
  case $name in
    androidx.*) out=$target/test-classes ;;
    *) out=$target/classes ;;
  esac
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" "$out"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      # unzip exits 11 when a jar has no META-INF to leave out
      unzip -q -o "$jar" -x 'META-INF/*' -d "$out" || [ $? -eq 11 ]
    done
  fi
  [ "$out" = "$target/classes" ] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# aapt refuses asset folder names that are not ASCII (StickerMaterial/点缀): the JDK's jar adds the assets
if [ -d "$base/src/main/assets" ]; then
  jar -u -M -f "$target/resources.ap_" -C "$base/src/main" assets
fi
