#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (it puts none on a class path), puts their classes on the
# class path, and runs Debian's aapt for the R classes and the resource apk, with the AARs'
# assets, that Robolectric reads. Also writes the hosts file and the keystore that point the
# timeline service at this machine.
set -euo pipefail
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aar $t/generated-sources/r
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in $t/aars-$scope/*.aar; do
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -f $t/aars-main/$name.aar ] && continue
    d=$t/aar/$name
    if [ ! -d "$d" ]; then
      unzip -qo "$aar" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/*'
      done
      [ -d "$d/res/layout" ] && sed -i 's/"@id\//"@+id\//g' "$d"/res/layout*/*.xml
    fi
  done
done
res=(-S src/main/res); pkgs=()
for m in $t/aars-main/*.aar; do
  d=$t/aar/$(basename "$m" .aar)
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  [ -d "$d/assets" ] && res+=(-A "$d/assets")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
top=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$t/resources.ap_
android_custom_package=gallaro.georg.locationhistoryviewer
PROPS
[ -f $t/hosts ] || printf '127.0.0.1 www.google.com\n127.0.0.1 accounts.google.com\n127.0.0.1 localhost\n' > $t/hosts
[ -f $t/timeline.jks ] || keytool -genkeypair -alias timeline -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=www.google.com -ext SAN=dns:www.google.com,dns:accounts.google.com \
  -keystore $t/timeline.jks -storepass timeline -keypass timeline -storetype PKCS12 >/dev/null 2>&1
