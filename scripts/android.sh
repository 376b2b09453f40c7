#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that maven-dependency-plugin copied, compiles the app's and the
# libraries' resources with Debian's aapt into target/resources.ap_ and R classes, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
res=(-S src/main/res) packages=()
for kind in main test; do
  dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
  mkdir -p "$dest"
  for aar in "$T"/aar/$kind/*.aar; do
    dir=$T/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
    [ $kind = main ] || continue
    values=$dir/res/values/values.xml
    [ -f "$values" ] && sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' "$values"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  done
done
rm -rf "$T/r"; mkdir -p "$T/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$T/r" -F "$T/resources.ap_"
# The checked-in R classes of com.example.kimmy and androidx.lifecycle.runtime are compiled with the sources instead.
find "$T/r" -name R.java ! -path '*/com/example/kimmy/*' ! -path '*/androidx/lifecycle/runtime/*' -print0 | xargs -0 javac -nowarn -d "$T/classes"
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.kimmy\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
