#!/bin/sh
# Android build steps that Maven lacks, run by pom.xml before compiling:
# unpacks each AAR's classes into target/classes (target/test-classes for those only the tests
# use), links the app's and the AARs' resources with Debian's aapt into target/resources.ap_
# (with R.java for each package) and tells Robolectric where they are.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/test-classes/com/android/tools
# unpack AAR CLASSES_FOLDER: unpacks the AAR into $dir and its classes into CLASSES_FOLDER
unpack() {
  dir=$T/aar/$(basename "$1" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2"; fi
}
RES=""
PACKAGES=""
for aar in $T/aars/*.aar; do
  unpack "$aar" $T/classes
  [ -d "$dir/res" ] && RES="$RES -S $dir/res"
  if [ -s "$dir/R.txt" ]; then
    PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
# AARs only the tests use (Robolectric's androidx.test): their classes go on the test class path
for aar in $T/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "${PACKAGES#:}"
cat > $T/test-classes/com/android/tools/test_config.properties <<CONFIG
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=br.com.fenleria.quizble
CONFIG
