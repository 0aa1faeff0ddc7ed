#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources), from the project root:
# unpacks the AARs that copy-dependencies put in target/aar (their classes go to target/classes,
# test AARs to target/test-aar), runs aapt to make the R classes and target/resources.ap_,
# builds the native stand-in libcocos2djs.so, and makes the stand-in server's certificate.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/lib $T/test-aar
res_args=()
packages=com.rennovia.sdk:de.d360.android.sdk.v2
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages=$packages:$pkg
done
for aar in $T/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  unzip -q -o -p "$aar" classes.jar > $T/test-aar/$(basename "$aar" .aar).jar
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$packages"
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" stubs/native/cocos2djs.c -o $T/lib/libcocos2djs.so
if [ ! -f $T/stub-server.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore $T/stub-server.p12 -storepass changeit -keypass changeit -dname CN=api.sdk-backend.example \
    -ext SAN=dns:api.sdk-backend.example,dns:stage-service.sdk-backend.example,dns:t.tracking.example,dns:api.production.example,dns:api.staging.example,dns:localhost
  keytool -exportcert -alias stub -keystore $T/stub-server.p12 -storepass changeit -file $T/stub-server.cer
  keytool -importcert -noprompt -alias stub -file $T/stub-server.cer -keystore $T/stub-trust.p12 \
    -storetype PKCS12 -storepass changeit
fi
