#!/bin/bash
# Unpacks the AARs (target/aars, from maven-dependency-plugin), puts their classes in
# target/classes, and builds R for the app and each library package with Debian's aapt, together
# with the resource table that Robolectric loads (target/resources.ap_).
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar; mkdir -p $T/classes $T/r $T/classes/com/android/tools $T/aar
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar); mkdir -p "$d" && unzip -qqo "$f" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
done
for d in $T/aar/*/; do
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qqo "../../$d/classes.jar" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true)
done
RES=(); PKGS=()
for d in $T/aar/*/; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  # Debian's aapt knows no <id> tag, nor attributes newer than its framework (API 29)
  [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' \
    -e '/<attr name="android:lStar"/d' {} +
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/r \
  --extra-packages "$EXTRA"
# This aapt writes every package's R to the same $T/r/R.java; all share the one resource table,
# so the file is copied once per package
for p in com.rennedex.app "${PKGS[@]}"; do
  mkdir -p "$T/r/${p//.//}" && sed "s/^package .*;/package $p;/" $T/r/R.java > "$T/r/${p//.//}/R.java"
done
rm $T/r/R.java
javac -nowarn -d $T/classes $(find $T/r -name R.java)
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.rennedex.app
PROPS
