#!/usr/bin/env bash
# Makes what Android's build tools would: unpacks the AARs in target/aars (classes into
# target/classes, res/ and assets/ to aapt), runs Debian's aapt for R of the app and of each
# library package, writes BuildConfig and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/aapt $T/aapt
mkdir -p $T/aar $T/generated-sources/aapt $T/classes $T/aapt/com/android/tools $T/assets
res=() pkgs=()
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  # the old support library: classes only, aapt refuses its res/ next to AndroidX's (attributes defined twice)
  case "$(basename "$f")" in com.android.support.*) continue;; esac
  # aapt reads <item type="id"> but not the newer <id> tag
  [ -d "$d/res/values" ] && sed -i 's/<id name=/<item type="id" name=/g' "$d"/res/values/*.xml
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." $T/assets/
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J $T/generated-sources/aapt -F $T/aapt/resources.ap_
B=$T/generated-sources/aapt/sk/dorravio/vbtaxi
mkdir -p $B
cat > $B/BuildConfig.java <<JAVA
package sk.dorravio.vbtaxi;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "sk.dorravio.vbtaxi";
  public static final double MAP_DEFAULT_LAT = 48.1486;
  public static final double MAP_DEFAULT_LNG = 17.1077;
  public static final float MAP_DEFAULT_ZOOM = 13f;
}
JAVA
cat > $T/aapt/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/aapt/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=sk.dorravio.vbtaxi
PROPS
