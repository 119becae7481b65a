#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs onto the class path,
# makes the R classes and the resource table with aapt, writes Robolectric's test config, and
# copies the sources that are in the build (all but those listed in build/out-of-build.txt).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/aar-res $T/generated-sources/r

packages=()
res_args=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes; done
    if [ -d "$dir/res" ]; then
      rm -rf "$T/aar-res/$name"; cp -r "$dir/res" "$T/aar-res/$name"
      # aapt (v1) reads no aapt2-only syntax: <id name="x"/> and the API 31 attribute lStar.
      find "$T/aar-res/$name" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' \
        -e 's#\s*android:lStar="[^"]*"##g' {} +
    fi
  fi
  if [ -d "$T/aar-res/$name" ] && [ -n "$(ls -A "$T/aar-res/$name")" ]; then
    res_args+=(-S "$T/aar-res/$name")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/app.ap_
# The app keeps its own R.java (its ids are pinned by res/values/public.xml).
rm -f $T/generated-sources/r/com/solvovel/app/R.java

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<CFG
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.solvovel.app
CFG

rm -rf $T/ksrc && mkdir -p $T/ksrc/com/solvovel/app
( cd src/main/java/com/solvovel/app && find . -type f | sed 's#^\./##' \
  | grep -v -x -F -f <(sed -e 's/#.*//' -e 's/\s*$//' -e '/^$/d' ../../../../../../build/out-of-build.txt; echo '//none') \
  | tar -cf - -T - ) | tar -xf - -C $T/ksrc/com/solvovel/app
