#!/bin/sh
# Unpacks the AAR and apklib dependencies, puts their classes on the class path and makes R with aapt.
# Arguments: the project folder and the build folder.
set -e
base="$1"
target="$2"
cd "$target/aar"
packages=""
resources=""
for lib in *.aar *.apklib; do
  dir="${lib%.*}"
  rm -rf "$dir" && mkdir "$dir" && unzip -q -o "$lib" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'; fi
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'; done
  [ -d "$dir/res" ] && resources="$resources -S $target/aar/$dir/res"
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  packages="$packages${packages:+:}$package"
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $resources \
  --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The project keeps its own Manifest class.
rm -f "$target/generated-sources/r/com/calrarix/gb/Manifest.java"
