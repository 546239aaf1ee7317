#!/usr/bin/env bash
# Resource step run by Maven at generate-sources: installs Debian's aapt if missing, unpacks the
# AARs' classes into target/classes (test AARs into target/test-classes), links res/ with the AARs'
# resources, compiles the libraries' R classes and points Robolectric at the linked resources.
set -eu
cd "$(dirname "$0")"
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $fw ] || { apt-get update -qq && apt-get install -y -qq aapt android-framework-res; }
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/gen" "$t/aarres"
res=() pkgs=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar) out=$t/classes
  case "$aar" in */test/*) out=$t/test-classes ;; esac
  unzip -qo "$aar" classes.jar -d "$t/aar/x" 2>/dev/null && unzip -qo "$t/aar/x/classes.jar" -d "$out"
  rm -f "$t/aar/x/classes.jar"
  case "$aar" in */test/*) continue ;; esac
  rm -rf "$t/aarres/$name" && unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$t/aarres/$name" 2>/dev/null || true
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aarres/$name/AndroidManifest.xml" | head -1); [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$t/aarres/$name/res" ]; then
    find "$t/aarres/$name/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"/d' {} +
    res+=(-S "$t/aarres/$name/res")
  fi
done
# API 29's framework-res lacks dataExtractionRules and the microphone service type: aapt links a
# copy without them, while Robolectric reads the whole manifest.
sed '/dataExtractionRules\|foregroundServiceType/d' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I $fw -F "$t/valdeno.ap_" -J "$t/gen" \
  --custom-package androidx.core --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$t/valdeno.ap_" \
  > "$t/test-classes/com/android/tools/test_config.properties"
