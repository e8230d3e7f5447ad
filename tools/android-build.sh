#!/usr/bin/env bash
# Does for Maven what the Android build does: unpacks the AARs that Maven copied to target/aars and
# puts their classes on the class path, makes R for the app and for every AAR package with aapt,
# builds the app's JNI library for this host, and tells Robolectric where the app's manifest and
# resources are. Usage: tools/android-build.sh <target dir> <java home>
set -euo pipefail
target=$1
java_home=$2
top=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" \
         "$target/generated-sources/r" "$target/native" "$target/assets"

res=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then
    (cd "$target/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
  fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/syrotor.ap_" --extra-packages "$extra"

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  src/main/jni/AudioHash.c -o "$target/native/libAudioHash-jni.so" -lm

cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/syrotor.ap_
android_merged_assets=$target/assets
android_custom_package=club.syrotor.syrotor
CONFIG
