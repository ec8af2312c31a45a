#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each AAR's classes on the class path, links the
# app's and the AARs' resources with Debian's aapt (R classes and the resource APK Robolectric
# reads), and builds the camera library stand-in (stubs/native) with gcc.
set -euo pipefail
T=${1:-target}
cd "$(dirname "$0")/.."
mkdir -p "$T/classes" "$T/aar" "$T/aar-res" "$T/generated-sources/r" "$T/native"

for f in "$T"/aar-files/*.aar; do
    d="$T/aar/$(basename "$f" .aar)"
    [ -d "$d" ] || unzip -qo "$f" -d "$d"
done

pkgs=()
resargs=()
for aar in "$T"/aar/*/; do
    name=$(basename "$aar")
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true
    for lib in "$aar"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true; done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        rm -rf "$T/aar-res/$name"
        cp -r "$aar/res" "$T/aar-res/$name"
        # Debian's aapt (v1) rejects <id name="..."/> inside values files.
        find "$T/aar-res/$name" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"[[:space:]]*>[^<]*</id>#<item type="id" name="\1"/>#g' {} +
        resargs+=(-S "$T/aar-res/$name")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/app.ap_"
# The app's own R is src/main/java/com/fenvevia/smarttravel2/R.java, pinned by res/values/public.xml.
rm -f "$T/generated-sources/r/com/fenvevia/smarttravel2/R.java"

mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$T/app.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_merged_assets=$(realpath -m src/main/assets)
android_custom_package=com.fenvevia.smarttravel2
PROPS

if [ -d stubs/native ]; then
    jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
    gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" stubs/native/*.c -o "$T/native/libbmmcamera_jni.so"
fi
