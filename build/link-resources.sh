#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes) and links
# the app's resources with every AAR's res/ through Debian's aapt. It gives target/resources.ap_,
# which Robolectric loads, and the libraries' R classes in target/generated-sources/r.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res=()
pkgs=()
for aar in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -q -o "$d/classes.jar" -d "$T/classes"
    fi
    if [ -d "$d/res" ]; then
        # aapt v1 rejects <id name="x"/>, which the newer AARs use.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# These two R classes stay as the first commit's source, whose numbers public.xml pins.
rm "$T/generated-sources/r/com/ralvinix/qekoanki/R.java" "$T/generated-sources/r/androidx/recyclerview/R.java"
