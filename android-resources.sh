#!/bin/bash
# Unpacks the AARs that Maven copied into target/aars and target/test-aars, puts their classes on
# the class path and makes R classes and the resources apk with Debian's aapt (see BUILD-NOTES).
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar
res=()
pkgs=()
for aar in $T/aars/*.aar $T/test-aars/*.aar; do
    name=$(basename "$aar" .aar)
    out=$T/classes
    if [[ $aar == $T/test-aars/* ]]; then
        [ -f $T/aars/$name.aar ] && continue
        out=$T/test-classes
    fi
    dir=$T/aar/$name
    if [ ! -d $dir ]; then
        unzip -qo "$aar" -d $dir
        for jar in $dir/classes.jar $dir/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $out
        done
        if [ -d $dir/res ]; then
            find $dir/res -path '*/values*/*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
            find $dir/res -name '*.xml' ! -path '*/values*/*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
    fi
    if [ $out == $T/classes ] && [ -d $dir/res ]; then
        res+=(-S $dir/res)
        pkgs+=("$(grep -o 'package="[^"]*"' $dir/AndroidManifest.xml | cut -d'"' -f2)")
    fi
done
# R classes only for the library packages that some class refers to
used=$(grep -rhoa '[A-Za-z0-9_/]*/R\$' $T/classes | sed 's#/R\$$##; s#/#.#g' | sort -u)
extra=$(for p in "${pkgs[@]}"; do grep -qx "$p" <<<"$used" && echo "$p"; done | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "$extra" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.taltevex.mijiareader
PROPS
