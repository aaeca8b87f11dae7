#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources), after the AARs are copied
# to <target>/aars/<artifactId>.aar:
#  - each AAR is unpacked into <target>/aars/<artifactId>/;
#  - each AAR's classes.jar goes into <target>/classes, so javac, kotlinc and the tests see it;
#  - Debian's aapt makes R.java for com.bravefen.o2vcat, com.bravefen.spcnandroidlib and every
#    AAR package, and the resource apk that Robolectric loads;
#  - com/android/tools/test_config.properties tells Robolectric where that apk and the manifest are.
# Usage: android-res.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

packages=com.bravefen.spcnandroidlib
resargs=(-S "$base/src/main/res")
for file in "$aars"/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && mkdir -p "$aar"
  (cd "$aar" && jar xf "$file")
  if [ -f "$aar/classes.jar" ]; then
    (cd "$target/classes" && jar xf "$aar/classes.jar")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  if [ -d "$aar/res" ]; then
    # aapt 1 takes no <id name="x"/> short form
    find "$aar/res" -name 'values*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    resargs+=(-S "$aar/res")
    packages=$packages:$pkg
  fi
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${resargs[@]}" \
  --extra-packages "$packages" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.bravefen.o2vcat
EOF
