#!/usr/bin/env bash
# Links the AARs' resources with Debian's aapt: R.java for the app and every library package
# (target/generated-sources/r), the resource apk, and test_config.properties for Robolectric.
set -euo pipefail
app=$(cd "$1" && pwd); framework=$2
t=$app/target; top=$(dirname "$app")
res=$t/aar-res-fixed
rm -rf "$res" "$t/generated-sources/r"; mkdir -p "$res" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
args=(); pkgs=()
for d in "$top"/android-deps/target/aar-res/* "$top"/android-test-deps/target/aar-res/*; do
  [ -d "$d/res" ] || continue
  n=$(basename "$d")
  cp -r "$d/res" "$res/$n"
  args+=(-S "$res/$n")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# aapt (Android 10) knows neither <id name=…/> nor android:lStar (API 31).
find "$res" -name '*.xml' -path '*/values*' -exec perl -pi -e \
  's#<id name="([^"]*)"\s*/>#<item name="$1" type="id"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
find "$res" -name '*.xml' -path '*/color*' -exec perl -pi -e 's#\s*android:lStar="[^"]*"##g' {} +
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$top/src/main/AndroidManifest.xml" -I "$framework" \
  "${args[@]}" --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.nornenix.player
PROPS
