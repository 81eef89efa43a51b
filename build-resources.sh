#!/bin/sh
# Run by Maven (generate-sources) from the project's root; $1 is Debian's framework-res.apk.
# Maven puts no AAR on a class path: this unpacks the AARs that it copied into target/aar, puts
# their classes into target/classes and builds the resources of the app and the AARs with aapt into
# target/resources.ap_, with the libraries' R classes in target/generated-sources/r. The app keeps
# its own R.java; res/values/public.xml gives its resources the same ids.
set -e
T=$(pwd)/target
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/generated-sources/r"
RES=""
for aar in "$T"/aar/*.aar; do
    d="$T/aar-unpacked/$(basename "$aar" .aar)"
    mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then (cd "$T/classes" && jar xf "$j"); fi
    done
    if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF"
# aapt reads <item type="id" name="x"/>, not <id name="x"/>.
find "$T/aar-unpacked" -path '*/res/values*' -name '*.xml' \
    -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -A src/main/assets -I "$1" -J "$T/generated-sources/r" \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:com.google.android.gms.base:com.google.android.gms.common \
    -F "$T/resources.ap_"
rm -f "$T/generated-sources/r/com/lorrodor/electricbillspakistan/R.java"
