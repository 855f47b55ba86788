#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class paths and compiles the
# app's manifest, res and assets with Capacitor's and the AARs' res into the resource apk that
# Robolectric loads, writing the libraries' R classes. Argument: Capacitor's src/main folder.
set -eu
capacitor=$1
out=target
rm -rf $out/aar-res $out/assets $out/generated-sources/r
mkdir -p $out/aar-res $out/assets $out/generated-sources/r $out/classes $out/test-classes/com/android/tools
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in $out/aars/main/*.aar $out/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  classes=$out/classes
  if [[ $aar == */test/* ]]; then
    [[ -e $out/aars/main/$name.aar ]] && continue
    classes=$out/test-classes
  fi
  dir=$out/aar-res/$name
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -x 'META-INF/*' -d "$classes"
  done
  if [[ -d $dir/res ]]; then
    # aapt v1 does not read aapt2's <id name="x"/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [[ -s $dir/R.txt ]]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
# androidx.core uses android:lStar (API 31), which Debian's framework-res.apk lacks.
mkdir -p $out/lstar/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' >$out/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' >$out/lstar/res/values/attrs.xml
aapt package -f -x -M $out/lstar/AndroidManifest.xml -S $out/lstar/res -F $out/lstar.apk
cp -r src/main/assets/. "$capacitor/assets/." $out/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" -A $out/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $out/lstar.apk -F $out/resources.apk \
  -J $out/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$packages"
cat >$out/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$out/assets
android_resource_apk=$PWD/$out/resources.apk
android_custom_package=com.briradex.tech
END
# The company server stand-in's key pair; the tests' JVM trusts its certificate.
if [[ ! -f $out/server.jks ]]; then
  keytool -genkeypair -keystore $out/server.jks -storetype JKS -storepass changeit -keypass changeit -alias server \
    -keyalg RSA -validity 3650 -dname CN=techportal.example -ext 'SAN=dns:*.techportal.example' 2>/dev/null
fi
