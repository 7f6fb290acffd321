#!/bin/bash
# Does for Maven what the Android Gradle plugin would: unpacks the Android libraries (AARs) of
# tools/android-libs.xml into one classes jar, fetches h3-js for the overlay page, and runs
# Debian's aapt over the app's and the libraries' resources into R.java and a resource apk that
# Robolectric loads (target/android/test-config).
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
T=$ROOT/target/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T"
mkdir -p "$T"/aars "$T"/libs "$T"/classes "$T"/gen "$T"/tmp "$T"/assets "$T"/lstar/res/values "$T"/test-config/com/android/tools

mvn -B -q -f tools/android-libs.xml dependency:copy-dependencies -DoutputDirectory="$T"/aars

RES_ARGS=()
PACKAGES=()
for f in "$T"/aars/*; do
  name=$(basename "$f")
  case "$name" in
    kotlin*|annotations-13.0.jar) continue ;;
    *.jar) unzip -qo "$f" -d "$T"/classes ;;
    *.aar)
      d="$T"/libs/"${name%.aar}"
      mkdir -p "$d"
      unzip -qo "$f" -d "$d"
      [ -f "$d"/classes.jar ] && unzip -qo "$d"/classes.jar -d "$T"/classes
      for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T"/classes; done
      if [ -d "$d"/res ] && [ -s "$d"/R.txt ]; then
        # aapt v1 does not know aapt2's <id name="x"/> form
        find "$d"/res -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
        RES_ARGS+=(-S "$d"/res)
        PACKAGES+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d"/AndroidManifest.xml | head -1)")
      fi ;;
  esac
done
rm -f "$T"/classes/META-INF/*.SF "$T"/classes/META-INF/*.RSA "$T"/classes/META-INF/*.DSA
(cd "$T"/classes && jar cfM "$T"/android-libs.jar .)

# androidx.core uses android:lStar (API 31), which Debian's API 29 framework-res lacks
cat > "$T"/lstar/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$T"/lstar/res/values/public.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$T"/lstar/AndroidManifest.xml -S "$T"/lstar/res -I "$FRAMEWORK" -F "$T"/lstar.apk 2> >(grep -v "ResourceType W" >&2)

# assets: the app's own, and h3-js from npm for the overlay page
cp -r src/main/assets/. "$T"/assets/
(cd "$T"/tmp && npm pack --silent h3-js@4.5.0 >/dev/null && tar xzf h3-js-4.5.0.tgz)
mkdir -p "$T"/assets/js
cp "$T"/tmp/package/dist/h3-js.umd.js "$T"/assets/js/h3-js.umd.js

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" -I "$T"/lstar.apk -A "$T"/assets \
  --extra-packages "$EXTRA" -J "$T"/gen -F "$T"/app.apk 2> >(grep -v "ResourceType W" >&2)

cat > "$T"/test-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$T/app.apk
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=com.ralbezo.uemap
PROPS
