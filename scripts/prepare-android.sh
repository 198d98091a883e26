#!/usr/bin/env bash
# Build step called by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars
# (test-scope ones to target/aars-test), puts their classes on the class path, compiles the app's
# and the AARs' resources with Debian's aapt into R classes and target/resources.ap_, builds the
# stand-in native library, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/aar-classes" "$T/aar-test-classes" "$T/classes" "$T/test-classes/com/android/tools" \
    "$T/generated-sources/r" "$T/native"

unpack() { # aar dir-of-classes
    local name; name=$(basename "$1" .aar)
    if [ ! -d "$T/aar/$name" ]; then
        mkdir -p "$T/aar/$name"
        unzip -q -o "$1" -d "$T/aar/$name"
        if [ -s "$T/aar/$name/classes.jar" ]; then
            unzip -q -o "$T/aar/$name/classes.jar" -d "$2" || true
        fi
    fi
}
for a in "$T"/aars/*.aar; do unpack "$a" "$T/aar-classes"; done
for a in "$T"/aars-test/*.aar; do
    [ -e "$T/aars/$(basename "$a")" ] || unpack "$a" "$T/aar-test-classes"
done
cp -r "$T/aar-classes/." "$T/classes/"
cp -r "$T/aar-test-classes/." "$T/test-classes/"

res_args=() packages=()
for a in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$a" .aar)"
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && packages+=("$p")
done
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
    "${res_args[@]}" "${assets[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.kk.kkpicbook
PROPS

gcc -shared -fPIC -o "$T/native/libencode.so" stubs/native/encode.c
