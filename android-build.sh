#!/usr/bin/env bash
# Android build step, run by Maven (antrun) before the Kotlin compile: unpacks the AAR dependencies, links the
# app's resources with theirs through Debian's aapt into R classes and a resource apk, writes BuildConfig, and tells
# Robolectric where the manifest and the resources are.
# Arguments: the build type, the main AARs, the test AARs (each list separated by spaces).
set -euo pipefail
t=target
rm -rf $t/aar $t/r && mkdir -p $t/aar $t/r/com/meengal/tnfdc $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
for aar in $2; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
  if [ -d "$d/res" ]; then
    # Android 10's aapt knows no <id name="x"/> (aapt2's shorthand) in values files.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's|<id name=|<item type="id" name=|g' -e 's|</id>|</item>|g' {} +
    res+=(-S "$d/res")
  fi
  if [ -f "$d/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for aar in $3; do
  unzip -qo "$aar" classes.jar -d $t/aar/test && unzip -qo $t/aar/test/classes.jar -d $t/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J $t/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
cat > $t/r/com/meengal/tnfdc/BuildConfig.java <<JAVA
package com.meengal.tnfdc;

public final class BuildConfig {
    public static final String BUILD_TYPE = "$1";
}
JAVA
find $t/r -name '*.java' > $t/r/sources.txt
javac -nowarn -d $t/classes @$t/r/sources.txt
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" \
  > $t/test-classes/com/android/tools/test_config.properties
