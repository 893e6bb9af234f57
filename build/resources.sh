#!/bin/sh
# Unpacks the androidx AARs, links the app's and their resources with Debian's aapt into
# R classes and target/resources.ap_, and tells Robolectric where they are.
set -e
T=target
A=$T/aars
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools $A/x
RES="-S src/main/res"
PKGS=""
for aar in $A/*.aar; do
  d=$A/x/$(basename $aar .aar)
  if [ ! -d $d ]; then
    mkdir -p $d && (cd $d && jar xf ../../$(basename $aar))
    [ -f $d/res/values/values.xml ] && sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' $d/res/values/values.xml
  fi
  [ -f $d/classes.jar ] && (cd $T/classes && jar xf ../../$d/classes.jar)
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    RES="$RES -S $d/res"
    P=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    PKGS="$PKGS:$P"
  fi
done
for aar in $A/test/*.aar; do
  d=$A/x/test-$(basename $aar .aar)
  [ -d $d ] || (mkdir -p $d && cd $d && jar xf ../../test/$(basename $aar))
  (cd $T/test-classes && jar xf ../../$d/classes.jar)
done
rm -rf $T/classes/META-INF $T/test-classes/META-INF
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  $RES --extra-packages ${PKGS#:} -I $FW -F $T/resources.ap_
B=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$B/$T/resources.ap_
android_custom_package=torlelor.viawebstudio
P
