#!/bin/sh
# Run by Maven in generate-sources, after the AARs were copied to target/aar: puts each AAR's
# classes into target/classes, then compiles the app's and the AARs' resources with Debian's aapt
# into target/app.apk and the R classes into target/r.
set -e
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/classes" "$out/r" "$out/aar-x"
res=""
packages=""
for aar in "$out"/aar/*.aar; do
    dir="$out/aar-x/$(basename "$aar" .aar)"
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        # aapt1 reads neither <id name=...> nor the android:lStar attribute of these AARs.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
        res="$res -S $dir/res"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # androidx.cardview's R is part of the app's sources.
        [ "$package" = androidx.cardview ] || packages="$packages:$package"
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/r" -F "$out/app.apk" --extra-packages "${packages#:}"
