#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied to target/aar, puts their
# classes into target/classes, and links the app's, Capacitor's and every AAR's resources with
# Debian's aapt into target/app.apk, writing each library's R class to target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
work=target/android
gen=target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work/assets" "$gen" target/classes

res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir="$work/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 takes neither <id name="x"/> nor android:lStar, which framework-res.apk lacks.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done

cp -r "$cap/assets/." src/main/assets/. "$work/assets/"
aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" -A "$work/assets" --auto-add-overlay \
  --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F target/app.apk
# The project holds these two R classes itself.
rm -f "$gen/xyz/mitaria/app/R.java" "$gen/androidx/viewpager/R.java"
