#!/usr/bin/env bash
# Makes the R classes (com.garvenix.orgss.R, then through r-classes.py com.garvenix.orgs.R and each library's R) and the resource
# apk that Robolectric reads, with Debian's aapt, from src/main/res and the served AARs' res.
set -euo pipefail
root=$1
target=$2
aars="$root/android-libs/target/aar"
framework=/usr/share/android-framework-res/framework-res.apk
rdir="$target/generated-sources/r"
rm -rf "$rdir"; mkdir -p "$rdir" "$target/generated-test-resources/com/android/tools"

res_args=(-S "$root/src/main/res")
packages=(com.garvenix.orgs)
for d in "$aars"/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" -J "$rdir" \
  -F "$target/resources.ap_"

python3 "$(dirname "$0")/r-classes.py" "$rdir" $(printf '%s\n' "${packages[@]}" | sort -u)

cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.garvenix.orgss
PROPS
