#!/bin/bash
# Does for Maven what the Android Gradle plugin would: unpacks the AARs (classes onto the
# class path, res/ into aapt), builds the resources apk and the R classes with aapt, writes
# Robolectric's test_config.properties, and lays out the sources to compile (src/main/java and
# stubs/java, less the files in build/left-out.txt unless the argument is "true").
set -euo pipefail
cd "$(dirname "$0")/.."
BASE=$PWD
T=$BASE/target
ALL=${1:-false}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar" "$T/aar-classes" "$T/classes" "$T/build-src" "$T/generated-sources/r" "$T/framework-ext"
mkdir -p "$T/aar" "$T/aar-classes" "$T/build-src" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/framework-ext/res/values"

# 1. AARs: classes (and libs/*.jar) into target/classes, res/ and package names for aapt.
#    target/classes is laid anew each build, so that no class of a left-out file stays there.
RES_ARGS=()
PKGS="de.garbenor.farmpilot:de.garbenor.farmpilot.fieldmap:androidx.constraintlayout.widget"
for aar in "$T"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/aar-classes" -x "META-INF/*" 2>/dev/null || true
  done
  [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS="$PKGS:$pkg"
done

# Kotlin does not resolve the AARs' nested classes from target/classes: it gets them as one jar.
(cd "$T/aar-classes" && jar cf "$T/aar-classes.jar" .)
cp -r "$T/aar-classes" "$T/classes"

# 2. framework-res.apk is API 29; androidx core names android:lStar (API 31, id 0x01010647).
#    A small extension of package "android" gives aapt that one attribute with its real id.
cat > "$T/framework-ext/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$T/framework-ext/res/values/attrs.xml" <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
aapt package -f -x -M "$T/framework-ext/AndroidManifest.xml" -S "$T/framework-ext/res" -F "$T/framework-ext/ext.apk"

rm -f "$T/resources.ap_"
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" -I "$T/framework-ext/ext.apk" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$PKGS" 2>&1 \
  | grep -v -e 'ResourceType W' || true
[ -f "$T/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=de.garbenor.farmpilot.app
PROPS

# 3. Sources: src/main/java and stubs/java (both package-rooted), less the left-out list.
cp -r src/main/java/. "$T/build-src/"
[ -d stubs/java ] && cp -r stubs/java/. "$T/build-src/"
if [ "$ALL" != "true" ]; then
  sed -e 's/#.*//' -e 's/[[:space:]]*$//' build/left-out.txt | { grep -v '^$' || true; } | while read -r f; do
    case "$f" in
      src/main/java/*) rm -f "$T/build-src/${f#src/main/java/}" ;;
      stubs/java/*) rm -f "$T/build-src/${f#stubs/java/}" ;;
    esac
  done
fi

# 4. Native parser replacement: libXmlParser_jni.so from stubs/native (its functions call
#    isoxml.replacement.TaskDataParser in stubs/java); the tests find it through java.library.path.
JDK_DIR=${JAVA_HOME:-}
[ -f "$JDK_DIR/include/jni.h" ] || JDK_DIR=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$T/native"
gcc -shared -fPIC -O2 -I"$JDK_DIR/include" -I"$JDK_DIR/include/linux" \
  -o "$T/native/libXmlParser_jni.so" stubs/native/xmlparser_jni.c
