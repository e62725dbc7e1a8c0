#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: it puts the AARs' classes on the classpath,
# makes R and the resource package with aapt, compiles the AIDL interface with aidl and writes the
# test config that tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p $out/classes $out/generated-sources/r $out/generated-sources/aidl $out/test-classes/com/android/tools

res=(-S src/main/res)
pkgs=()
for file in $out/aar/*.aar; do
    aar=${file%.aar}
    [ "$aar" -nt "$file" ] || unzip -qo "$file" -x 'jni/*' -d "$aar"
    unzip -qo "$aar/classes.jar" -d $out/classes
    for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes; done
    if [ -n "$(ls -A "$aar/res" 2>/dev/null)" ]; then
        # androidx.core's resources are support-compat's again, with attribute formats that aapt
        # can't merge with those: its R is made from support-compat's.
        [ "$aar" = $out/aar/core ] || res+=(-S "$aar/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $out/generated-sources/r -F $out/resources.ap_

for f in $(find src/main/aidl -name '*.aidl'); do
    aidl -Isrc/main/aidl -o$out/generated-sources/aidl "$f"
done

cat > $out/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=cn.torrozo.mmwatch
CONF
