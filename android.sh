#!/bin/sh
# Called by the pom (antrun, generate-sources). Explodes the AARs that maven-dependency-plugin copied to
# target/aar, puts every classes.jar / libs/*.jar / plain jar on the class path (unzipped into target/classes;
# the test-only ones of target/aar-test into target/test-classes),
# compiles app + library resources with Debian's aapt into target/resources.apk, compiles the library R
# classes, and points Robolectric at the apk (com/android/tools/test_config.properties).
set -eu
T=target; A=$T/aar
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml); appR=src/main/java/$(echo "$app" | tr . /)/R.java
mkdir -p $T/classes $T/test-classes/com/android/tools $T/public/values $T/fwstub/res/values
for f in $A/*.aar; do
  d=${f%.aar}; rm -rf "$d"; unzip -qq -o "$f" -d "$d" classes.jar 'libs/*' 'res/*' AndroidManifest.xml >/dev/null 2>&1 || [ $? = 11 ]
  # aapt2-only syntax that aapt v1 rejects: <id name="x"/>
  if [ -d "$d/res/values" ]; then sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' "$d"/res/values/*.xml; fi
done
for f in $T/aar-test/*.aar; do unzip -qq -o "$f" classes.jar -d "${f%.aar}" >/dev/null 2>&1 || [ $? = 11 ]; done
for j in $A/*.jar $A/*/classes.jar $A/*/libs/*.jar; do
  if [ -f "$j" ]; then unzip -qq -o "$j" -d $T/classes -x 'META-INF/MANIFEST.MF' >/dev/null 2>&1; fi
done
for j in $T/aar-test/*.jar $T/aar-test/*/classes.jar; do
  if [ -f "$j" ]; then unzip -qq -o "$j" -d $T/test-classes -x 'META-INF/MANIFEST.MF' >/dev/null 2>&1; fi
done
# keep the ids of the committed R.java: one <public> per 'public static int name = 0x...;' inside 'class <type>'
# (R names a style Theme.X as Theme_X)
awk '/static final class/{t=$5} /static int [A-Za-z_0-9]+ *= *0x/{gsub(/[=;]/," "); if (t == "style") gsub(/_/, ".", $4); printf "<public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, $4, $5}' \
  "$appR" | { echo '<resources>'; cat; echo '</resources>'; } > $T/public/values/public.xml
# Debian's framework-res.apk is API 29; the AARs need one newer framework attr: android:lStar (API 31, 0x01010647)
echo '<manifest package="android"/>' > $T/fwstub/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/fwstub/res/values/attrs.xml
aapt package -f -x -M $T/fwstub/AndroidManifest.xml -S $T/fwstub/res -F $T/fwstub/android-api31-attrs.apk
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $A/*/AndroidManifest.xml | sort -u | paste -sd: -)
libres=$(for r in $A/*/res; do [ -d "$r" ] && printf -- '-S %s ' "$r"; done)
rm -rf $T/gen; mkdir -p $T/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $T/public $libres \
  -I /usr/share/android-framework-res/framework-res.apk -I $T/fwstub/android-api31-attrs.apk \
  --extra-packages "$pkgs" -J $T/gen -F $T/resources.apk 2>$T/aapt.log || { cat $T/aapt.log; exit 1; }
rm "$T/gen/${appR#src/main/java/}"   # the app keeps its committed R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.apk" \
  > $T/test-classes/com/android/tools/test_config.properties
