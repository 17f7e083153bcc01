#!/usr/bin/env bash
# Maven runs this in generate-resources (antrun), after copy-dependencies has laid each AAR in a
# folder of its own. It unpacks the AARs and puts their classes on the class path, links the
# app's and the AARs' resources with aapt2 into target/resources.ap_ (Robolectric reads it
# through test_config.properties) and compiles the libraries' R classes. The app's R.java is
# hand-written: res/values/public.xml gives the apk the same ids, and the generated one is dropped.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # folder of AARs, classes directory
    for d in "$T/aar/$1"/*/; do
        (cd "$d" && unzip -oq ./*.aar)
        for jar in "$d"classes.jar "$d"libs/*.jar; do
            if [ -f "$jar" ]; then unzip -nqq "$jar" -x META-INF/MANIFEST.MF -d "$2"; fi
        done
    done
}
mkdir -p "$T/classes" "$T/test-classes"
unpack main "$T/classes"
unpack test "$T/test-classes"

rm -rf "$T/res" "$T/gen"
mkdir -p "$T/res/flat" "$T/res/shim/res/values" "$T/gen"
libs=()
packages=()
for d in "$T/aar/main"/*/; do
    [ -d "$d/res" ] || continue
    name=$(basename "$d")
    aapt2 compile --dir "$d/res" -o "$T/res/flat/$name.zip"
    libs+=(-R "$T/res/flat/$name.zip")
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt2 compile --dir src/main/res -o "$T/res/flat/app.zip"

# framework-res.apk is API 29: the attributes newer than that which the app and core use get
# their real ids from a small "android" package built with aapt (v1).
cat > "$T/res/shim/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
XML
cat > "$T/res/shim/res/values/public.xml" <<'XML'
<resources>
    <attr name="dataExtractionRules" format="reference" />
    <public type="attr" name="dataExtractionRules" id="0x0101063e" />
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
XML
aapt package -f -M "$T/res/shim/AndroidManifest.xml" -S "$T/res/shim/res" -F "$T/res/shim.apk"

# nor does it name shortService among foregroundServiceType's flags: the linked copy goes without.
sed 's/ android:foregroundServiceType="shortService"//' src/main/AndroidManifest.xml > "$T/res/AndroidManifest.xml"
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" -I "$T/res/shim.apk" \
    --manifest "$T/res/AndroidManifest.xml" --auto-add-overlay --java "$T/gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" "${libs[@]}" -R "$T/res/flat/app.zip"
rm -f "$T/gen/au/belrirex/app/R.java"
find "$T/gen" -name R.java > "$T/res/r-sources"
javac -nowarn -d "$T/classes" @"$T/res/r-sources"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=au.belrirex.app
PROPS
