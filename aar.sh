#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AARs that maven-dependency-plugin copied
# to target/aar on the class path (target/classes), links the app's and the AARs' resources with
# Debian's aapt into R classes and a resource apk, and tells Robolectric where they are.
set -eu
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar-x" "$t/gen"
mkdir -p "$t/aar-x" "$t/gen" "$t/classes/META-INF" "$t/classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/*.aar; do
  n=$(basename "$aar" .aar)
  d=$t/aar-x/$n
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qqo "$j" -x 'META-INF/*' -d "$t/classes" 2>/dev/null || [ $? = 11 ]  # 11: the jar holds only META-INF
    # Kotlin module files are kept under the AAR's name, as the same names recur across AARs.
    unzip -qqo "$j" 'META-INF/*.kotlin_module' -d "$d/meta" 2>/dev/null || true
  done
  for m in "$d"/meta/META-INF/*.kotlin_module; do [ -f "$m" ] && cp "$m" "$t/classes/META-INF/${n}_${m##*/}"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 reads neither aapt2's <id name=…/> nor android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" -F "$t/resources.apk"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=fr.melteria.filous\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.apk" > "$t/classes/com/android/tools/test_config.properties"
