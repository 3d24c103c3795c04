#!/usr/bin/env bash
# Puts the AARs that Maven copied on the class path and links the app's resources with aapt2:
# R classes go to target/generated-sources/aapt, the resource table to target/resources.ap_, and
# Robolectric's test_config.properties points at both.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aapt
rm -rf "$work" "$target/generated-sources/aapt"
mkdir -p "$work/flat" "$work/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"

libs=()
packages=()
for scope in main test; do
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    for aar in "$target/aar/$scope"/*.aar; do
        [ -f "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ "$scope" = test ] && [ -f "$target/aar/main/$name.aar" ] && continue
        dir=$work/aar/$name
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
        if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            aapt2 compile --dir "$dir/res" -o "$work/flat/$name.flata"
            libs+=(-R "$work/flat/$name.flata")
            package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            [ "$package" = androidx.fragment ] || packages+=("$package")
        fi
    done
done

aapt2 compile --dir "$base/src/main/res" -o "$work/flat/app.flata"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$target/resources.ap_" -I "$framework" \
    --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
    "${libs[@]}" -R "$work/flat/app.flata" \
    --java "$target/generated-sources/aapt" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.bridenia.mediax.ezschoolpay
PROPS
