#!/bin/bash
# Part of the Maven build (generate-sources): unpacks the Android libraries that Maven copied to
# target/deps, puts their classes in target/classes, links every resource with Debian's aapt into R
# classes and a resource apk for Robolectric, and makes the hosts file and certificate that point
# the tests at the update server replacement (stubs/update-server).
set -e
cd "$(dirname "$0")"
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/r $t/assets
mkdir -p $t/aar $t/classes $t/r $t/assets $t/test-classes/com/android/tools
res= pkgs=com.getcapacitor.android
for f in $t/deps/*; do
  n=$(basename "$f" .aar)
  if [ "$n" != "$(basename "$f")" ]; then
    unzip -qo "$f" -d $t/aar/$n
    for j in $t/aar/$n/classes.jar $t/aar/$n/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
    [ -d $t/aar/$n/res ] && res="$res -S $t/aar/$n/res"
    pkgs="$pkgs:$(grep -o 'package="[^"]*"' $t/aar/$n/AndroidManifest.xml | cut -d'"' -f2)"
  else
    unzip -qo "$f" -d $t/classes
  fi
done
rm -rf $t/classes/META-INF
# Two spellings of the libraries that this aapt does not read.
grep -rl '<id name=\|android:lStar' $t/aar | xargs sed -i -e 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' \
  -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/'
cp -r src/main/assets/. $cap/assets/native-bridge.js $t/assets/
aapt package -f -m --auto-add-overlay --extra-packages $pkgs -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets -J $t/r -F $t/app.apk
# The committed com.cylenex.poker.R and androidx.viewpager.R are compiled as they are.
rm $t/r/com/cylenex/poker/R.java $t/r/androidx/viewpager/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.apk" > $t/test-classes/com/android/tools/test_config.properties
echo '127.0.0.1 poker-updates.example localhost' > $t/hosts
[ -f $t/den.p12 ] || keytool -genkeypair -keystore $t/den.p12 -storepass changeit -alias den -keyalg RSA -validity 3650 \
  -dname CN=poker-updates.example -ext SAN=dns:poker-updates.example > /dev/null
