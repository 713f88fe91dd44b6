#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes on the class path,
# then links the app's and the libraries' resources with Debian's aapt into R classes and a
# resource APK, and points Robolectric at them (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/test-manifest $T/classes $T/generated-sources/r $T/test-classes/com/android/tools

# Unpacked again whenever the set of AARs changes.
if [ "$(ls -l $T/aar-files)" != "$(cat $T/classes/.aars-unpacked 2>/dev/null)" ]; then
  rm -rf $T/aars; mkdir -p $T/aars
  for f in $T/aar-files/*.aar; do unzip -qo "$f" -d "$T/aars/$(basename "$f" .aar)"; done
  for aar in $T/aars/*/; do
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
  done
  ls -l $T/aar-files > $T/classes/.aars-unpacked
fi

# androidx.core declares android:lStar, which API 29's framework (the -I below) does not know
sed -i '/<attr name="android:lStar"/d' $T/aars/androidx.core.core/res/values/values.xml
# and this aapt reads ids only in their <item type="id"> form
sed -i 's/<id name=/<item type="id" name=/g' $T/aars/*/res/values/values.xml

res=(-S src/main/res)
packages=()
for aar in $T/aars/*/; do
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    res+=(-S "$aar"res)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

# Robolectric (the tests' and the start command's host) reads the manifest packaged in the
# resource APK; like a test build's merged manifest, it adds the activity that androidx.compose.ui:ui-test-manifest declares
# (createComposeRule hosts its content there).
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>#' \
  src/main/AndroidManifest.xml > $T/test-manifest/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $T/test-manifest/AndroidManifest.xml "${res[@]}" -A src/main/assets --ignore-assets '!.keep' \
  -I $FRAMEWORK --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/test-manifest/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ixlevo
PROPS
