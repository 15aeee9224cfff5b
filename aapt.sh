#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes in target/classes and links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/app.ap_ and R classes.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x target/assets target/generated-sources/r
mkdir -p target/aar-x target/classes target/assets target/generated-sources/r
res=(-S src/main/res -S $cap/res)
pkgs=()
for aar in target/aar/*.aar; do
  d=target/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  if [ -d "$d/res" ]; then
    # This aapt takes <item type="id"/>, not <id/>.
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
  fi
done
cp -r src/main/assets/. target/assets/
cp $cap/assets/native-bridge.js target/assets/
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_ \
  -J target/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$extra"
