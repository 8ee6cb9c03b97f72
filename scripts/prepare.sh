#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the aars that Maven copied to target/aars,
# puts their classes on the class path, makes R and the resource table with aapt, writes BuildConfig
# and Robolectric's test_config.properties.
set -euo pipefail
version_name="$1"
top=$(pwd)
target="$top/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r/com/quadazo/pecansquarelifeapp" "$target/aar-unpacked"

res_args=(-S "$top/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    case "$name" in
      monitor-*|espresso-idling-resource-*) dest="$target/test-classes" ;;
      *) dest="$target/classes" ;;
    esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" "${res_args[@]}" \
  --extra-packages "$extra" \
  -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/generated-sources/r/com/quadazo/pecansquarelifeapp/BuildConfig.java" <<JAVA
package com.quadazo.pecansquarelifeapp;

public final class BuildConfig {
    public static final String VERSION_NAME = "$version_name";
    public static final long BUILD_TIME = ${SOURCE_DATE_EPOCH:-$(date +%s)}000L;
}
JAVA

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.quadazo.pecansquarelifeapp
PROPS
