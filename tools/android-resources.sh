#!/bin/bash
# Unpacks the AndroidX AARs that Maven copied to $1/aars (main and all), puts their classes on the
# class paths (target/classes, target/test-classes) and merges their res/ with the app's through
# Debian's aapt (v1, framework-res of API 29), which writes the library R classes and resources.ap_.
set -euo pipefail
T="$1"
rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"
res_args=(); packages=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar); dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  out="$T/test-classes"; [ -f "$T/aars/main/$name.aar" ] && out="$T/classes"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  [ "$out" = "$T/classes" ] || continue
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    # aapt v1 and API 29: no <id name=""/> values, no android:lStar, no -v30+ folders
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="lStar" format="float"/>#g' \
      -e 's#android:lStar#lStar#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
app_res=(); [ -d src/main/res ] && app_res=(-S src/main/res)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
# API 31's android:dataExtractionRules is unknown to framework-res 29: aapt gets a copy without it
mkdir -p "$T/aapt"; sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 23 --target-sdk-version 35 \
  -M "$T/aapt/AndroidManifest.xml" "${app_res[@]}" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
# the app's own R.java is checked in with fixed ids (res/values/public.xml pins them)
rm -f "$T/generated-sources/aapt/com/example/driftword/R.java"
