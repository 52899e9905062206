#!/usr/bin/env bash
# Called by the build (generate-sources): unpacks the copied AARs, puts their classes into
# target/classes, and lets aapt write R and the resource package Robolectric loads.
# Usage: tools/aapt.sh FRAMEWORK_RES_APK APP_PACKAGE   (run from the project folder)
set -euo pipefail
framework=$1; package=$2
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(); pkgs=()
for f in $t/aars/*.aar; do
    d=$t/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*' || [ $? -eq 11 ]; fi  # 11: only META-INF
    # androidx.test AARs (Robolectric's) bring classes only.
    case $f in */androidx.*) continue ;; esac
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I "$framework" -A src/main/assets -F $t/androapp2020.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
    "$PWD/$t/androapp2020.ap_" "$PWD/src/main/AndroidManifest.xml" "$package" \
    > $t/test-classes/com/android/tools/test_config.properties
