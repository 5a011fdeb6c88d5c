#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin:copy-dependencies copied every AAR to target/aar-files/.
#  1. unzips each AAR to target/aars/<name>/ and extracts its classes.jar and
#     libs/*.jar into target/classes
#     (so kotlinc, javac and surefire all see them: target/classes is on every class path)
#  2. runs Debian's aapt over app res + every AAR's res -> R.java for the app
#     package and every library package, plus a binary resources apk
#  3. writes com/android/tools/test_config.properties for Robolectric
#  4. copies src/main/java less the files listed in the pom's excluded.sources
#     (those that don't compile yet) to target/included-src, which both compilers read
# Usage: android-prepare.sh <basedir> <targetdir> <app-package> <android-all.jar> "<excluded sources>"
set -euo pipefail

BASEDIR=$1
TARGET=$2
APP_PKG=$3
ANDROID_ALL=$4
EXCLUDED=${5:-}
AAR_FILES=$TARGET/aar-files
AARS=$TARGET/aars
CLASSES=$TARGET/classes
GEN=$TARGET/generated-sources/r
OUT=$TARGET/android
TESTRES=$TARGET/generated-test-resources/android
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets

# 4. the sources that compile: src/main/java less the excluded list (globs allowed)
INCLUDED=$TARGET/included-src
rm -rf "$INCLUDED" && mkdir -p "$INCLUDED" && cp -r "$BASEDIR/src/main/java/." "$INCLUDED/"
(cd "$INCLUDED" && for pattern in $EXCLUDED; do rm -rf $pattern; done)
echo "[android-prepare] $(find "$INCLUDED" -name '*.kt' -o -name '*.java' | wc -l) source files in the build"

# aapt is a Debian package; install it when missing (root machines / CI).
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null 2>&1; then
    echo "[android-prepare] installing aapt android-framework-res"
    apt-get update -qq >/dev/null
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
  else
    echo "[android-prepare] ERROR: need 'aapt' and $FRAMEWORK_RES (apt-get install aapt android-framework-res)" >&2
    exit 1
  fi
fi

mkdir -p "$CLASSES" "$GEN" "$OUT" "$TESTRES/com/android/tools"

# unzip AARs afresh (a changed dependency version must not leave a stale copy);
# target/classes only holds output of earlier runs at this point (generate-sources
# runs before every compiler), so start it empty too.
rm -rf "$AARS" "$GEN" "$CLASSES"
mkdir -p "$AARS" "$GEN" "$CLASSES"
shopt -s nullglob
for f in "$AAR_FILES"/*.aar; do
  name=$(basename "$f" .aar)
  mkdir -p "$AARS/$name"
  (cd "$AARS/$name" && jar xf "$f")
done

res_args=()
packages=()
# app resources first: first -S wins, later ones are overlays (--auto-add-overlay)
[ -d "$APP_RES" ] && res_args+=(-S "$APP_RES")

for aar in "$AARS"/*/; do
  aar=${aar%/}
  name=$(basename "$aar")
  # 1. classes
  for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
    [ -f "$jar" ] || continue
    (cd "$CLASSES" && jar xf "$jar")
  done
  # 2. package + res
  if [ -f "$aar/AndroidManifest.xml" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && packages+=("$pkg")
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
  fi
done

# aapt 2-era syntax that aapt 1 rejects, rewritten in the unpacked library values:
#  - short form <id name="x"/>                     -> <item type="id" name="x"/>
#  - <attr name="android:x" format="..."/> (a reference to a framework attr with a
#    format, e.g. constraintlayout) -> "already been defined": drop the format
for f in "$AARS"/*/res/values*/*.xml; do
  if grep -q -e '<id ' -e 'name="android:[^"]*"[^>]*format=' -e 'format="[^"]*"[^>]*name="android:' "$f"; then
    sed -i -e 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
           -e '/<attr[^>]*name="android:/s/ format="[^"]*"//' "$f"
  fi
done

# Debian's framework-res.apk is API 29; libraries use newer framework attrs
# (androidx.core >= 1.7: android:lStar, API 31) that aapt would reject. aapt
# cannot read android-all's API 35 resources.arsc, so build a tiny second
# "android" package (aapt -x => package id 0x01) that declares every attr
# missing from API 29 with its real id from android-all's android.R$attr,
# and pass it as an extra -I. R.styleable arrays then carry the real ids, which
# is what the API 35 framework in Robolectric expects.
EXTRAS=$OUT/framework-extras
rm -rf "$EXTRAS" && mkdir -p "$EXTRAS/res/values" "$EXTRAS/cls"
(cd "$EXTRAS/cls" && jar xf "$ANDROID_ALL" 'android/R$attr.class')
javap -constants -cp "$EXTRAS/cls" 'android.R$attr' \
  | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \([0-9]*\);.*/\1 \2/p' | sort > "$EXTRAS/api35-attrs.txt"
aapt dump resources "$FRAMEWORK_RES" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$EXTRAS/api29-attrs.txt"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  join -v1 "$EXTRAS/api35-attrs.txt" "$EXTRAS/api29-attrs.txt" | while read -r name id; do
    printf '  <attr name="%s" format="reference|string|integer|boolean|color|float|dimension|fraction"/>\n' "$name"
    printf '  <public type="attr" name="%s" id="0x%08x"/>\n' "$name" "$id"
  done
  echo '</resources>'
} > "$EXTRAS/res/values/attrs.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$EXTRAS/AndroidManifest.xml"
aapt package -f -x -M "$EXTRAS/AndroidManifest.xml" -S "$EXTRAS/res" -F "$EXTRAS/framework-extras.apk"
echo "[android-prepare] framework-extras.apk: $(grep -c '<public' "$EXTRAS/res/values/attrs.xml") attrs newer than API 29"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
asset_args=()
[ -d "$APP_ASSETS" ] && asset_args+=(-A "$APP_ASSETS")

echo "[android-prepare] aapt: $((${#res_args[@]} / 2)) res dirs, $(printf '%s\n' "${packages[@]}" | sort -u | wc -l) extra R packages"
# the extra "android" package makes aapt print harmless 'ResourceType W ... entry
# count inconsistent' warnings: keep them out of the build log
if ! aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" \
  "${res_args[@]}" \
  "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" -I "$EXTRAS/framework-extras.apk" \
  -J "$GEN" \
  ${extra:+--extra-packages "$extra"} \
  -F "$OUT/resources.ap_" > "$OUT/aapt.log" 2>&1; then
  grep -v '^ResourceType W' "$OUT/aapt.log" >&2
  echo "[android-prepare] aapt failed (full log: $OUT/aapt.log)" >&2
  exit 1
fi
grep -v '^ResourceType W' "$OUT/aapt.log" || true

# 3. Robolectric build-system config (binary resources mode via android_resource_apk)
cat > "$TESTRES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
EOF
rm -f "$CLASSES/META-INF/MANIFEST.MF"   # merged jar manifests are meaningless
echo "[android-prepare] wrote $OUT/resources.ap_ and test_config.properties"
