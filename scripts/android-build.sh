#!/usr/bin/env bash
# Does for Maven what the Android build would: unpacks the AARs that pom.xml copied to target/aars,
# compiles the app's and their resources with Debian's aapt, and tells Robolectric where the
# result is. It also makes the certificate, trust store and hosts file of the backend stand-in.
# Usage: android-build.sh <target folder>
set -euo pipefail
target=$1
project=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar
generated=$target/generated-sources/aapt
rm -rf "$unpacked" "$generated"
mkdir -p "$unpacked" "$generated" "$target/classes" "$target/test-classes/com/android/tools"

resources=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes"
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 takes no <id> tag in values files.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        resources+=(-S "$dir/res")
    fi
done

# The app's own resources go first; the committed R.java stays the app's R, so aapt's is dropped.
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M "$project/src/main/AndroidManifest.xml" -S "$project/src/main/res" "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$generated" -F "$target/frospay-resources.apk"
rm "$generated/com/bralaza/frospay/R.java"
echo "android_resource_apk=$target/frospay-resources.apk" \
    > "$target/test-classes/com/android/tools/test_config.properties"

# The backend stand-in's certificate for MainActivity.FROS_HOST, and the JVM settings that point
# that host at this machine and trust the certificate.
host=$(sed -n 's/.*const val FROS_HOST = "\(.*\)"/\1/p' "$project/src/main/java/com/bralaza/frospay/MainActivity.kt")
backend=$target/backend
if [ ! -f "$backend/truststore.p12" ]; then
    mkdir -p "$backend"
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=$host" -ext "SAN=dns:$host" -storetype PKCS12 \
        -keystore "$backend/server.p12" -storepass frospay -keypass frospay
    keytool -exportcert -alias backend -keystore "$backend/server.p12" -storepass frospay \
        -file "$backend/server.cer"
    keytool -importcert -noprompt -alias backend -file "$backend/server.cer" -storetype PKCS12 \
        -keystore "$backend/truststore.p12" -storepass frospay
fi
echo "127.0.0.1 localhost $host" > "$backend/hosts"
