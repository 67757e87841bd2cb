#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes into target/classes, makes R with Debian's aapt, writes Robolectric's
# test_config.properties, and makes the stand-in server's key and hosts file (target/stub).
set -e
cd "$(dirname "$0")"
IP="${1:-127.0.0.1}"
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/stub

RES=()
PKGS=()
for aar in $T/aar/*.aar; do
    d="${aar%.aar}"
    if [ ! -d "$d" ]; then
        mkdir -p "$d"
        unzip -oq "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -oq "$d/classes.jar" -d $T/classes -x 'META-INF/*'
    fi
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

aapt package -f -m --auto-add-overlay -J $T/generated-sources/r \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F $T/resources.ap_ >/dev/null

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=in.gov.seltetia
EOF

HOSTS="api.portal.example portal.example service.example api.example messaging.example chat-service.example backend.example seltetia.gov.in"
{ echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "$IP $h"; done; } > $T/stub/hosts
if [ ! -f $T/stub/stub.jks ]; then
    SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)
    keytool -genkeypair -keystore $T/stub/stub.jks -storepass changeit -keypass changeit \
        -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
        -ext "SAN=${SAN%,}" >/dev/null 2>&1
fi
