#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml): Maven can put no AAR on a class path,
# so this opens them, compiles the app's and the AARs' resources with Debian's aapt, keeps the two
# message classes of protoc's output and tells Robolectric where the manifest and resources are.
# Arguments: the build directory (target) and framework-res.apk for aapt's -I.
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r

rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes"

resDirs=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aar/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    # Their classes (with META-INF/*.kotlin_module) go where javac, kotlinc and surefire find them.
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither the short id form nor the framework's lStar attribute (API 31).
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
        resDirs+=(-S "$dir/res")
    fi
    # Each AAR's bytecode reads its own R; the first commit holds three of them already.
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        case "$pkg" in
            androidx.lifecycle.ktx|androidx.lifecycle.viewmodel.ktx|androidx.savedstate.ktx) ;;
            *) packages+=("$pkg") ;;
        esac
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" \
    "${resDirs[@]}" --extra-packages "$extra" -I "$framework" -F "$target/app.ap_"

messages=$target/generated-sources/messages/com/bridatra/networking
mkdir -p "$messages"
cp "$target"/generated-sources/protobuf/com/bridatra/networking/{DisplayState,SendInputRequest}.java "$messages"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=com.evdevo.warehouseterminal
PROPS
