#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes in
# target/classes, and runs aapt once over the app's and the libraries' resources: it writes R for
# ru.obrara.lokura and every library package, and the resource apk that Robolectric reads.
set -e
cd "$(dirname "$0")/.."
res=()
pkgs=()
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d target/classes
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J target/generated-sources/r \
    -F target/resources.ap_
