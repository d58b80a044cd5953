#!/usr/bin/env bash
# Unpacks the support library's AARs (Maven puts no AAR on a class path) and has Debian's aapt
# write R for the app and for each AAR package, linking the resources Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p aar classes test-classes/com/android/tools generated-sources/r
res=() packages=()
for f in aars/*.aar; do
    name=$(basename "$f" .aar)
    rm -rf "aar/$name" && unzip -qo "$f" -d "aar/$name"
    dest=classes
    case "$name" in androidx.test*) dest=test-classes ;; esac
    [ -f "aar/$name/classes.jar" ] && unzip -qo "aar/$name/classes.jar" -d "$dest"
    [ -d "aar/$name/res" ] && res+=(-S "aar/$name/res")
    if [ -d "aar/$name/res" ] || [ -s "aar/$name/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J generated-sources/r -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_custom_package=com.Dalvanix.Tech.VideoDownloaderSmart
PROPS
