#!/usr/bin/env bash
# Android build step, called by Maven (exec-maven-plugin, generate-sources) with the path of
# framework-res.apk: unpacks the AARs that maven-dependency-plugin copied to target/aars (their
# classes into target/classes, or target/test-classes for test AARs), compiles the app's resources
# with the AARs' resources through aapt into target/resources.ap_, generates the libraries' R
# classes, checks that the committed R.java holds the ids aapt gave, and writes Robolectric's
# test_config.properties.
set -euo pipefail
framework_res=$1
root=$(pwd)
t=$root/target
rm -rf "$t/aar" "$t/generated-sources/r" "$t/generated-res"
mkdir -p "$t/classes" "$t/test-classes" "$t/aar" "$t/generated-sources/r" "$t/generated-res/values" \
  "$t/generated-test-resources/com/android/tools"

res_args=()
packages=()
for scope in main test; do
  classes=$t/classes
  [ "$scope" = test ] && classes=$t/test-classes
  for aar in "$t/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -qo "$jar" -d "$classes"
    done
    [ "$scope" = main ] && [ -d "$dir/res" ] || continue
    # aapt v1 reads neither <id name="x"/> nor a format on an attr of the android namespace.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# aapt v1 fails on an @id/x used before its @+id/x: declare every @+id up front.
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$root/src/main/res" "$t/aar"/*/res 2>/dev/null | sed 's/@+id\///' | sort -u |
    sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'
} >"$t/generated-res/values/ids.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" -S "$t/generated-res" \
  -A "$root/src/main/assets" -I "$framework_res" -J "$t/generated-sources/r" \
  --extra-packages "$extra" -F "$t/resources.ap_"

# Prints "class.name value" for each int field of an R class, values in decimal.
ids_of() {
  sed -n -e 's/.*static final class \([A-Za-z_]*\).*/C \1/p' \
    -e 's/.*public static int \([A-Za-z0-9_]*\) *= *\([0-9a-fA-Fx]*\);.*/I \1 \2/p' "$1" |
    while read -r kind name value; do
      if [ "$kind" = C ]; then cls=$name; else echo "$cls.$name $((value))"; fi
    done | sort
}
generated=$t/generated-sources/r/dev/velvotec/bridge/R.java
missing=$(comm -23 <(ids_of "$root/src/main/java/dev/velvotec/bridge/R.java") <(ids_of "$generated"))
if [ -n "$missing" ]; then
  echo "The resource table's ids differ from the committed R.java:" >&2
  echo "$missing" >&2
  exit 1
fi
rm "$generated"

cat >"$t/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=dev.velvotec.bridge
PROPS
