#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the support library AARs that
# copy-dependencies put in target/aars, puts their classes on the class path (androidx.test ones,
# brought by Robolectric, on the test class path), links src/main/res and every AAR's res/ with
# aapt into R classes and target/resources.ap_, and writes Robolectric's test_config.properties.
# Arguments: project dir, target dir, framework-res.apk.
set -euo pipefail
base=$1; target=$2; framework=$3
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$target/aar"
res_args=()
packages=()
for aar in $(find "$target/aars" -name '*.aar' | sort); do
  rel=${aar#"$target/aars/"}
  dir=$target/aar/${rel%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  out=$target/classes
  case "$aar" in "$target/aars/androidx/"*) out=$target/test-classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  case "$aar" in "$target/aars/androidx/"*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" -A "$base/src/main/assets" \
  -I "$framework" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.elvezo.oldiesmusicringtonesoffline
EOF
