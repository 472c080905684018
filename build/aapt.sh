#!/bin/bash
# Unpacks the AARs that the pom copied, puts their classes on the class path (target/classes),
# links every resource with Debian's aapt and writes Robolectric's test config.
set -e
T="$1"; BASE="$(cd "$(dirname "$0")/.." && pwd)"
AAR="$T/aar"; mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=()
for f in "$AAR"/*.aar; do
  d="${f%.aar}"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; unzip -qo "$f" -d "$d"; touch "$d"; unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'; fi
  [ -d "$d/res" ] && RES+=(-S "$d/res")
done
for f in "$AAR"/test/*.aar; do
  d="${f%.aar}"; [ -d "$d" ] || { unzip -qo "$f" -d "$d"; unzip -qo "$d/classes.jar" -d "$T/test-classes" -x 'META-INF/*'; }
done
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages androidx.appcompat:androidx.fragment:androidx.recyclerview:androidx.drawerlayout:androidx.viewpager:androidx.swiperefreshlayout:com.google.android.material:androidx.core:androidx.coordinatorlayout:androidx.cardview:androidx.transition:androidx.viewpager2:androidx.appcompat.resources:com.google.android.gms.base:com.google.android.gms.common
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.dalvivik.android.smarthome
P
