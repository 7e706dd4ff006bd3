#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar (and target/test-aar) and, with Debian's aapt,
# makes R for the app and for every library with resources, and the resource APK for Robolectric.
set -e
shopt -s nullglob
cd "$(dirname "$0")/target"
res=() packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes
    done
    if [ -n "$(ls "$dir"/res 2>/dev/null)" ]; then
        # aapt v1 rejects <id name=".."/>, formats on android: attrs and forward @id/ references
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
            -e 's#"@id/#"@+id/#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
for aar in test-aar/*.aar; do
    unzip -p "$aar" classes.jar > "${aar%.aar}.jar"
    unzip -qo "${aar%.aar}.jar" -d test-classes
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
