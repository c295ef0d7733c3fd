#!/bin/sh
# generate-sources: target/aar/*.aar (from dependency:copy-dependencies) -> classes, R, linked resources for Robolectric
set -eu
T=target; A=$T/aar; C=$T/android-classes
for f in $A/*.aar; do unzip -qo "$f" -d "${f%.aar}"; done
# 1. all AAR classes.jar -> one dir (must NOT be target/classes, the kotlinc -d dir)
for j in $A/*/classes.jar; do unzip -qo "$j" -d $C; done
rm -f $C/META-INF/*.kotlin_module        # androidx.test:monitor's is Kotlin 1.9 metadata
# 2. link: app res first (wins), then every AAR's res as overlay; assets; R for app + each library package
S=""; for d in $A/*/res; do S="$S -S $d"; done
P=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $A/*/AndroidManifest.xml | sort -u | paste -sd: -)
mkdir -p $T/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $S -A src/main/assets \
  --extra-packages "$P" -J $T/r -F $T/resources.ap_
# 3. R classes next to the AAR classes
javac -nowarn -d $C $(find $T/r -name R.java)
# 4. Robolectric build-system config (binary resources)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ie.zenbeza.zenbeza
P
