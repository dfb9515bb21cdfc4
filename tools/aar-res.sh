#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): Maven puts no AAR on a class path, so this unpacks the AARs that
# maven-dependency-plugin copied to target/aar (main) and target/aar-test (test), puts their classes into target/classes
# or target/test-classes, and runs Debian's aapt on the app's res/ and the AARs' res/: R.java for the build,
# target/resources.ap_ and test_config.properties for Robolectric.  $1 = framework-res.apk
set -e
fw=$1
t=$PWD/target
res=()
rm -rf "$t/aar-x"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for dir in aar aar-test; do
    out=$t/classes
    [ "$dir" = aar-test ] && out=$t/test-classes
    for a in "$t/$dir"/*.aar; do
        [ -e "$a" ] || continue
        d=$t/aar-x/$(basename "$a" .aar)
        unzip -qo "$a" -d "$d" || true
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            # unzip exits 1 on an empty jar and 11 when the exclude matches nothing
            [ -f "$j" ] && { unzip -qo "$j" -d "$out" -x 'META-INF/*' 2>/dev/null || true; }
        done
        [ "$dir" = aar ] && [ -d "$d/res" ] && res+=(-S "$d/res")
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$fw" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages androidx.appcompat:androidx.constraintlayout.widget:androidx.coordinatorlayout:com.google.android.gms.base:com.google.android.gms.common
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.prilaza.bdc2
PROPS
