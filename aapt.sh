#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin fetched (classes into target/classes or
# target/test-classes) and builds R.java and resources.ap_ with Debian's aapt for Robolectric.
set -e; shopt -s nullglob
fw=$1; t=$PWD/target; res=(); pk=()
for a in $t/aar/*.aar $t/taar/*.aar $t/aar/*.jar; do
  d=${a%.*}; k=classes; [[ $a == */taar/* ]] && k=test-classes
  [ -d $d ] && continue
  mkdir -p $d $t/$k; [[ $a == *.jar ]] && cp $a $d/classes.jar || unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/$k; done
  for v in $d/res/values*/*.xml; do sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' $v; done
done
for d in $t/aar/*/; do
  [ -d $d/res ] && res+=(-S $d/res)
  [ -f $d/AndroidManifest.xml ] && pk+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -I $fw -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages $(IFS=:; echo "${pk[*]}") -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=id.obnemex.mobile\n' \
  $PWD/src/main/AndroidManifest.xml $t/resources.ap_ > $t/test-classes/com/android/tools/test_config.properties
