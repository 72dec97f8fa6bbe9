#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the AARs onto the class paths, links the
# resources with Debian's aapt, compiles the library R classes, builds the stand-in native audio
# engine of stubs/ and points Robolectric at the manifest and the resource apk.
set -euo pipefail
base=$1
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes" "$t/aar-unpacked" "$t/aar-res" "$t/generated-r" "$t/native" "$t/aapt"

# AARs: classes.jar and libs/*.jar into the class path folders (test-only AARs into test-classes).
res_args=()
packages=()
for scope in main test; do
  for aar in "$t/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$t/aar/main/$name.aar" ] && continue
    dir=$t/aar-unpacked/$name
    dest=$t/classes
    [ "$scope" = test ] && dest=$t/test-classes
    if [ ! -e "$dir/.unpacked" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF'
      done
      touch "$dir/.unpacked"
    fi
    [ "$scope" = test ] && continue
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
    if [ -d "$dir/res" ]; then
      # aapt v1 reads neither aapt2's <id name=".."/> nor API 31's android:lStar.
      copy=$t/aar-res/$name
      if [ ! -d "$copy" ]; then
        cp -r "$dir/res" "$copy"
        find "$copy" -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr name="android:lStar"[[:space:]]*/>##g' \
          -e 's# android:lStar="[^"]*"##g' {} +
      fi
      res_args+=(-S "$copy")
    fi
  done
done

# Resources: API 31's android:dataExtractionRules is unknown to framework-res (API 29).
sed 's# android:dataExtractionRules="[^"]*"##' "$base/src/main/AndroidManifest.xml" > "$t/aapt/AndroidManifest.xml"
rm -rf "$t/generated-r"; mkdir -p "$t/generated-r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$t/aapt/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I "$framework" --extra-packages "$extra" -J "$t/generated-r" -F "$t/resources.ap_"
# The committed R classes of the app and of billing keep their ids; the others are compiled.
rm -rf "$t/generated-r/com/lorvitro/multisampleplayer" "$t/generated-r/com/android/billingclient"
find "$t/generated-r" -name R.java > "$t/aapt/r-sources.txt"
javac -nowarn -d "$t/classes" @"$t/aapt/r-sources.txt"

# The stand-in native engine, loaded through -Djava.library.path.
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$t/native/libmulti_sample_audio.so" "$base/stubs/native/multi_sample_audio.c"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.lorvitro.multisampleplayer
PROPS
