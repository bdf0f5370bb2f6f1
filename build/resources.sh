#!/bin/bash
# The Android resource step of the Maven build (generate-sources): unzips the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes in target/classes, makes R for
# the app and every library with Debian's aapt and the resource apk that Robolectric reads, and the
# keystore of the HTTPS stand-in server in stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for a in "$T"/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    [ -d "$d/res" ] || continue
    # This aapt is older than the AARs: it lacks the <id> tag, and the API 29 framework lacks lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.apk"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zenrovel.app
PROPS
[ -f "$T/stub.jks" ] || keytool -genkeypair -keystore "$T/stub.jks" -storepass changeit -keypass changeit \
    -alias stub -keyalg RSA -validity 3650 -dname CN=zenrovel.example \
    -ext SAN=dns:zenrovel.example,dns:app-server.example > /dev/null 2>&1
