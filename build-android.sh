#!/bin/bash
# Does what Android's build tools would for Maven: the AARs' classes onto the class path, R and the
# resource apk from aapt, Robolectric's test config, and the key and hosts file of the config host
# stand-in (stubs/host/ConfigHost.java).
set -e
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets
res=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename $a .aar)
  rm -rf $d && unzip -qo $a -d $d
  case $a in */androidx.test.*) out=$t/test-classes;; *) out=$t/classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f $j ]; then unzip -qo $j -d $out -x 'META-INF/*'; fi
  done
  if [ -d $d/res ]; then res+=(-S $d/res); fi
done
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.coreui:android.support.coreutils:android.support.fragment:android.support.graphics.drawable:android.support.coordinatorlayout:android.support.drawerlayout:android.support.slidingpanelayout:android.support.swiperefreshlayout:android.support.asynclayoutinflater:android.support.v7.viewpager:android.support.customview:android.support.loader \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=org.tordanex.android.radio_jau
END
printf '127.0.0.1 config-host.example\n127.0.0.1 localhost\n' > $t/hosts
if [ ! -f $t/config-host.p12 ]; then
  keytool -genkeypair -alias config-host -keyalg RSA -validity 3650 -dname CN=config-host.example \
    -ext SAN=dns:config-host.example -storetype PKCS12 -keystore $t/config-host.p12 \
    -storepass changeit -keypass changeit
fi
