#!/usr/bin/env bash
# Android build steps Maven has no plugin for; run by maven-antrun-plugin in
# generate-sources, from the project base dir, after maven-dependency-plugin has
#   - copied the main AARs to target/aar/main, the test-only AARs to target/aar/test
# 1. unzips each AAR; its classes.jar (+ libs/*.jar) into target/classes or
#    target/test-classes, where kotlinc and surefire find them;
# 2. writes target/AndroidManifest.xml (app manifest + the AARs' activities);
# 3. links app + AAR resources with aapt (v1) into target/resources.ap_ and writes
#    R.java for the app package and every AAR package (--extra-packages);
# 4. compiles the libraries' R classes into target/classes.
set -euo pipefail
T=target
res_args=(-S src/main/res)          # first -S wins on duplicate resources
pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$out"; done
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
    if [ -d "$d/res" ]; then
      # aapt2 writes <id name="x"/>; aapt1 only knows <item type="id" name="x"/>
      find "$d/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
      res_args+=(-S "$d/res")
    fi
  done
done
# Minimal manifest merge (Maven has no merger): the app manifest plus every <activity>
# the AARs declare, e.g. ui-test-manifest's ComponentActivity that createComposeRule()
# launches. Providers/receivers (androidx.startup, profileinstaller) are left out.
acts=$T/aar-activities.xml; : > "$acts"
for m in "$T"/aar/*/*/AndroidManifest.xml; do
  awk '/<activity([[:space:]>]|$)/ {on=1; open=1}
       on {print}
       on && open && />/ {open=0; if ($0 ~ /\/>[[:space:]]*$/) on=0; next}
       on && /<\/activity>/ {on=0}' "$m" >> "$acts"
done
awk -v f="$acts" '/<\/application>/ {while ((getline l < f) > 0) print l} {print}' \
  src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
gen=$T/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$T/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$extra" \
  -F "$T/resources.ap_"
# the committed src/main/java/.../R.java stays the app's R: compile only the libraries' R classes
find "$gen" -name '*.java' ! -path "$gen/store/roboairgroup/scripta/R.java" > "$T/r-sources.txt"
javac -nowarn --release 8 -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"
