#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that Maven copied into target/aars, then has aapt build R.java,
# the resource APK and the config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
res_args=() packages=()
for scope in main test; do
    classes=classes; [ "$scope" = test ] && classes=test-classes
    mkdir -p "$classes"
    for aar in aars/$scope/*.aar; do
        [ "$scope" = test ] && [ -f "aars/main/$(basename "$aar")" ] && continue
        dir=aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        [ "$scope" = main ] || continue
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$package" ] && packages+=("$package")
        # androidx resources clash with the support library's attributes; their R classes still come from ours
        case "$aar" in *androidx.*) continue ;; esac
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    done
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml \
    -S ../src/main/res "${res_args[@]}" -A ../src/main/assets -I "$FRAMEWORK" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_custom_package=com.belrato.soler
EOF
