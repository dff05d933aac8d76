#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go into target/classes, their
# resources are merged with the app's by aapt, which writes R for the app and for each library package.
set -euo pipefail
cd "$(dirname "$0")"
aar=target/aar; gen=target/generated-sources/r; mkdir -p "$gen" target/classes target/test-classes/com/android/tools
res=(); pkgs=()
for f in "$aar"/test/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" classes.jar -d "$d"
  unzip -qo "$d/classes.jar" -d target/test-classes -x "META-INF/*"
done
for f in "$aar"/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d target/classes -x "META-INF/*" || [ $? = 11 ]; }
  # Kotlin finds a library's top-level functions (e.g. viewModelScope) through its .kotlin_module
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" 'META-INF/*.kotlin_module' -d target/classes || [ $? = 11 ]; }
  if [ -d "$d/res" ]; then
    # aapt (v1) knows <item type="id"> but not the short <id> tag, nor attributes newer than its framework
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
# aapt's framework predates foregroundServiceType="microphone": it reads a copy without it; Robolectric reads the real one
mkdir -p target/aapt-manifest; sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > target/aapt-manifest/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -J "$gen" -M target/aapt-manifest/AndroidManifest.xml -S src/main/res "${res[@]}" \
  ${extra:+--extra-packages "$extra"} -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > target/test-classes/com/android/tools/test_config.properties
