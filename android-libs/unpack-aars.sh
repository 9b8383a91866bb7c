#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to TARGET/aar-files into TARGET/aar/<artifact>/ (classes.jar, libs/, res/, AndroidManifest.xml).
set -euo pipefail
target=$1
rm -rf "$target/aar"
for f in "$target"/aar-files/*.aar; do
  d="$target/aar/$(basename "$f" .aar)"
  mkdir -p "$d"
  (cd "$d" && jar xf "$f" && rm -rf jni assets proguard.txt lint.jar)
done
python3 "$(dirname "$0")/fix-aar-res.py" "$target/aar"
# androidx.media's notification layouts name core resources that core no longer ships; nothing here inflates them.
rm -rf "$target"/aar/androidx.media.media/res/layout*
