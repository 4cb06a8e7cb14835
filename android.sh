#!/usr/bin/env bash
# Run by Maven (generate-sources): installs Capacitor from npm, unpacks the AARs that
# maven-dependency-plugin copied to target/aar/<scope>, and links all resources with aapt into
# target/app.ap_ (with the assets) and R classes, for Robolectric through test_config.properties.
set -e
t=target capacitor=node_modules/@capacitor/android/capacitor/src/main res= pkgs=
npm ci --no-audit --no-fund
mkdir -p $t/aars $t/classes $t/assets/public $t/generated-sources/r $t/test-classes/com/android/tools
for a in $t/aar/*/*.aar; do
  d=$t/aars/$(basename "$a" .aar) o=$t/classes
  [[ $a = $t/aar/test/* ]] && o=$t/test-classes
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -e "$j" ] || unzip -qo "$j" -d $o; done
  if [ -d "$d/res" ]; then
    # aapt (API 29) reads neither <id name="x"/> nor android:lStar: the field name androidx.core reads stays.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res="$res -S $d/res"
  fi
  [ ! -s "$d/R.txt" ] || pkgs=$pkgs:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml")
done
cp -r src/main/assets/. $capacitor/assets/. $t/assets/
cp node_modules/@capacitor/core/cordova.js $t/assets/public/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $capacitor/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets -F $t/app.ap_ -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.ap_" \
  > $t/test-classes/com/android/tools/test_config.properties
