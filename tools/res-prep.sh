#!/bin/bash
# Usage: res-prep.sh TARGET_DIR MANIFEST APP_RES FRAMEWORK_RES_APK   (run by exec-maven-plugin in process-test-resources)
# Builds one resource table from the app's res/ and every unpacked AAR's res/ (TARGET_DIR/aar/*/res) with aapt1,
# producing TARGET_DIR/resources.ap_ plus R.java for the app package and every library package,
# compiles the R classes into TARGET_DIR/test-classes, and writes
# TARGET_DIR/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
T="$1"; MANIFEST="$2"; APPRES="$3"; FRAMEWORK="$4"   # framework-res.apk (Debian android-framework-res, API 29)
R="$T/generated-r"; OUT="$T/test-classes"
rm -rf "$R"; mkdir -p "$R/java" "$OUT/com/android/tools"
resargs=(-S "$APPRES"); pkgs=()
for d in "$T"/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 does not know aapt2's <id name=".."/> shorthand in values files
    c="$R/res/$(basename "$d")"; mkdir -p "$c"; cp -r "$d/res/." "$c/"
    find "$c" -path '*/values*/*.xml' -exec sed -i -E 's#<id (name="[^"]*")( */>|>[^<]*</id>)#<item type="id" \1/>#g' {} +
    # framework-res.apk is API 29: drop references to newer framework attributes (android:lStar, API 31)
    find "$c" -path '*/values*/*.xml' -exec sed -i -E 's#<attr name="android:lStar"[^>]*/>##g; /<item name="android:lStar">/d' {} +
    resargs+=(-S "$c")
  fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
# no manifest merger: add the activity that ui-test-manifest would merge in, for createComposeRule();
# it goes into the apk too, which Robolectric reads in binary-resources mode
MERGED="$T/merged/AndroidManifest.xml"; mkdir -p "$T/merged"
sed 's#</application>#  <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n  </application>#' "$MANIFEST" > "$MERGED"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MERGED" -I "$FRAMEWORK" "${resargs[@]}" \
  --extra-packages "$extra" -J "$R/java" -F "$T/resources.ap_"
javac -nowarn -d "$OUT" $(find "$R/java" -name R.java)
cat > "$OUT/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath "$MERGED")
android_resource_apk=$(realpath "$T/resources.ap_")
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
PROPS
