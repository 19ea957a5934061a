#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that pom.xml copied into target/aar and target/aar-test,
# puts their classes into target/classes and target/test-classes, and makes R and the resource APK with aapt.
set -e
cd target
res= packages=
for aar in $(find aar aar-test -name '*.aar'); do
  dir=${aar%.aar}
  classes=classes; [ "${aar%%/*}" = aar-test ] && classes=test-classes
  python3 -m zipfile -e "$aar" "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && python3 -m zipfile -e "$jar" $classes; done
  [ -d "$dir/res" ] && [ $classes = classes ] && res="$res -S $dir/res" &&
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res -A ../src/main/assets \
  -J generated-sources/r --extra-packages "${packages#:}" -F resources.ap_
