#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied the
# AAR dependencies into target/aar/{main,test}. Maven can't put AARs on the classpath, so this
# unpacks each one, puts its classes.jar contents into target/classes (test-only AARs into
# target/test-classes), and compiles the app's resources with the libraries' ones through
# Debian's aapt, which writes R.java for the app and each library package and the resource APK
# that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_args=()
pkgs=()
for kind in main test; do
  for aar in "$T/aar/$kind"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    if [ "$kind" = test ] && [ -f "$T/aar/main/$name.aar" ]; then continue; fi
    dir="$T/aar-unpacked/$name"
    unzip -q -o "$aar" -d "$dir"
    dest="$T/classes"
    [ "$kind" = test ] && dest="$T/test-classes"
    if [ -f "$dir/classes.jar" ]; then
      unzip -q -o "$dir/classes.jar" -d "$dest"
      rm -rf "$dest/META-INF"
    fi
    if [ "$kind" = main ] && [ -d "$dir/res" ]; then
      # Debian's aapt rejects the short <id name="x"/> form.
      find "$dir/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$dir/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.brisato.visionsimulator
PROPS
