#!/bin/bash
# Maven puts no AAR on a class path: unpack each AAR's classes into target/classes and build the
# app's and the libraries' resources with aapt, for the library R classes and Robolectric.
set -e
T=target
rm -rf $T/aar-res $T/generated-sources/aapt
mkdir -p $T/classes/com/android/tools $T/generated-sources/aapt $T/aar-res
res=; pkgs=
for aar in $T/aars/*.aar; do
    d=$T/aar-res/$(basename $aar .aar)
    unzip -qo $aar -d $d
    for jar in $d/classes.jar $d/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d $T/classes; done
    if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
        find $d/res -path '*values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
    fi
done
rm -rf $T/classes/META-INF/versions $T/classes/module-info.class
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} -J $T/generated-sources/aapt -F $T/resources.ap_
# The committed R.java is the app's R
rm $T/generated-sources/aapt/br/com/zalrelin/radiorock/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=br.com.zalrelin.radiorock\n' \
    $PWD/src/main/AndroidManifest.xml $PWD/$T/resources.ap_ > $T/classes/com/android/tools/test_config.properties
