#!/usr/bin/env bash
# Called by pom.xml: puts the AARs' classes on the class path and compiles the app's, Capacitor's
# and the AARs' resources with Debian's aapt into target/resources.ap_ and the R classes.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/r $t/assets
mkdir -p $t/aar-x $t/r $t/assets $t/classes/com/android/tools
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    # aapt1 takes neither <id name=".."/> nor android:lStar
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' -e '/<attr name="android:lStar"/d' {} +
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.ap_ --extra-packages $packages
# The checked-in R.java is the one compiled.
rm $t/r/blog/juntae/app/R.java
# androidx code reads android:lStar's index, which aapt1 could not give: it is lStar's.
find $t/r -name R.java -exec sed -i 's/\(.*ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/' {} +
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=blog.juntae.app
PROPS
