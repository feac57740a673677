#!/usr/bin/env bash
# Unpacks the AARs (classes onto the class path, res/ into the link), compiles src/main/res with
# aapt2, links the resources APK with R in every package the code imports it from, and writes the
# file through which Robolectric finds the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
AAPT2=${AAPT2:-/usr/lib/android-sdk/build-tools/debian/aapt2}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGES=cn.zalnevik:cn.zalnevik.browser:cn.zalnevik.reader
mkdir -p $T
exec 9>$T/.resources.lock
flock 9
mkdir -p $T/classes $T/test-aar-classes $T/aar $T/flat $T/generated-sources/r
rm -rf $T/flat/* $T/generated-sources/r/*
links=()
[ -d src/main/assets ] && links+=(-A src/main/assets)
extra=$APP_PACKAGES
for aar in $T/aars-all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"; fi
  if [ -f "$T/aars/$name.aar" ]; then dest=$T/classes; else dest=$T/test-aar-classes; fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x "META-INF/*" 2>/dev/null || true
  if [ -f "$T/aars/$name.aar" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    extra="$extra:$pkg"
    if [ -d "$dir/res" ]; then
      "$AAPT2" compile --dir "$dir/res" -o "$T/flat/$name.zip"
      links+=(-R "$T/flat/$name.zip")
    fi
  fi
done
"$AAPT2" compile --dir src/main/res -o $T/flat/app.zip
"$AAPT2" link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  --java $T/generated-sources/r --auto-add-overlay --warn-manifest-validation --extra-packages "$extra" \
  --stable-ids src/main/stable-ids.txt --min-sdk-version 21 --target-sdk-version 34 \
  "${links[@]}" -R $T/flat/app.zip -o $T/resources.apk
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
PROPS
