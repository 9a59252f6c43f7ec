#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: installs Capacitor from npm when it is
# missing, puts the AARs' classes on the class paths and links all resources with Debian's aapt
# into the table Robolectric loads. Usage: build/android.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
capacitor=node_modules/@capacitor/android/capacitor/src/main

[ -d "$capacitor" ] || npm ci --no-audit --no-fund

# AAR classes: main-scope ones into classes, test-only ones (Robolectric's) into test-classes.
rm -rf "$target/aar/x" "$target/aar/res"
mkdir -p "$target/classes" "$target/test-classes" "$target/aar/x" "$target/aar/res"
for aar in "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  out=$target/test-classes
  [ -e "$target/aar/main/$name.aar" ] && out=$target/classes
  unzip -qo "$aar" -d "$target/aar/x/$name"
  for jar in "$target/aar/x/$name"/classes.jar "$target/aar/x/$name"/libs/*.jar; do
    if [ -e "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
done

# Each main AAR's res, staged where aapt1 can read it.
res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/x/$name
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
  [ -d "$dir/res" ] || continue
  staged=$target/aar/res/$name
  mkdir -p "$staged"
  for folder in "$dir"/res/*; do
    # API 30+ qualifiers hold attributes that the Android 10 framework does not know.
    [[ $(basename "$folder") =~ -v3[0-9] ]] && continue
    cp -r "$folder" "$staged/"
  done
  find "$staged" -name '*.xml' -path '*/values*' -exec sed -i \
    -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
  res_args+=(-S "$staged")
done

# Assets: the app's own and Capacitor's native bridge.
rm -rf "$target/assets"
mkdir -p "$target/assets"
cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"

rm -rf "$target/generated-sources/aapt"
mkdir -p "$target/generated-sources/aapt"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$framework" "${res_args[@]}" -A "$target/assets" \
  -J "$target/generated-sources/aapt" --extra-packages "$packages" -F "$target/resources.ap_"
# The committed R.java is the app's R; public.xml keeps the table's ids equal to it.
rm "$target/generated-sources/aapt/ir/dalmerix/app/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=ir.dalmerix.app
PROPS
