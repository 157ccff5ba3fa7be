#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven resolved, puts their classes where javac and surefire see
# them, and links their res/ with the app's through Debian's aapt: R sources, the resource apk and
# Robolectric's test_config.properties. Run by Maven (exec-maven-plugin) with the target folder.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
aars=$target/aar
mkdir -p "$aars/test-classes" "$target/classes" "$target/generated-sources/aapt" \
         "$target/generated-test-resources/com/android/tools" "$target/android"

main=$(tr ':' '\n' < "$aars/main-aars.txt" | grep . || true)
test=$(tr ':' '\n' < "$aars/test-aars.txt" | grep . || true)
res_args=() packages=()
for aar in $test; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    # aapt v1 takes no <id name="x"/> tag.
    if [ -d "$dir/res/values" ]; then
      sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$dir"/res/values/*.xml
    fi
  fi
  if grep -qxF "$aar" <<< "$main"; then
    out=$target/classes
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  else
    out=$aars/test-classes
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" \
  -J "$target/generated-sources/aapt" --extra-packages "$extra" \
  -F "$target/android/resources.ap_"

cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_custom_package=free.qr.code.reader.barcode.scanner.v3
PROPS
