#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml). Puts each AAR's classes into target/classes, makes R
# and target/resources.ap_ (read by Robolectric) from the app's res/ and the AARs' res/ with aapt,
# and makes what points the app's fixed server address at the stand-in server on this machine: a
# throwaway TLS key pair for mcu.example, a trust store holding its certificate, and a hosts file.
set -euo pipefail
password="$1"
t=target
mkdir -p $t/classes $t/generated-sources/r
res=()
i=0
for aar in $(tr ':' ' ' < $t/aars.txt); do
  dir=$t/aars/$((i++))
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d $t/classes; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.design:android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview:android.support.v7.recyclerview \
  -J $t/generated-sources/r -F $t/resources.ap_

if [ ! -f $t/trust.p12 ]; then
  rm -f $t/mcu.p12
  keytool -genkeypair -keystore $t/mcu.p12 -storetype PKCS12 -storepass "$password" -alias mcu \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=mcu.example -ext SAN=dns:mcu.example
  keytool -exportcert -keystore $t/mcu.p12 -storepass "$password" -alias mcu -file $t/mcu.crt
  keytool -importcert -noprompt -keystore $t/trust.p12 -storetype PKCS12 -storepass "$password" \
    -alias mcu -file $t/mcu.crt
fi
printf '127.0.0.1 mcu.example localhost\n::1 localhost\n' > $t/hosts
