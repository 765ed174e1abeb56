#!/usr/bin/env bash
# Puts the AARs that Maven copied into target/aars on the class path (each classes.jar unzipped into
# target/classes, or target/test-classes for the tests' own) and links the app's resources with theirs
# through aapt: R.java into target/generated-sources/r, the resource .apk, and the
# com/android/tools/test_config.properties that Robolectric reads.
set -euo pipefail
framework=$1
base=$(cd "$(dirname "$0")" && pwd)
target=$base/target
exploded=$target/aars/exploded
mkdir -p "$exploded" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

resources=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    classes=$target/test-classes
    if [ -f "$target/aars/main/$name.aar" ]; then
        classes=$target/classes
    fi
    dir=$exploded/$name
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$classes"
        fi
    fi
    if [ "$classes" = "$target/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resources+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

apk=$target/resources.apk
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${resources[@]}" \
    -A "$base/src/main/assets" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.raltavik.celebrate.longbeach
PROPERTIES
