#!/bin/bash
# Run by exec-maven-plugin (generate-sources) after maven-dependency-plugin copied every AAR to target/aar.
# - each AAR's classes.jar (and libs/*.jar) is unpacked into target/classes, which is on the Kotlin
#   compile class path and the test class path;
# - src/main/res plus every AAR's res/ go through one aapt (v1) run against the API 29 framework-res:
#   R.java for the app and for each AAR package (compiled into target/classes), and
#   target/resources.ap_, the resource apk that Robolectric loads (see test_config.properties).
set -euo pipefail
cd target
mkdir -p gen classes
S=() PKGS=()
for f in aar/*.aar; do
  d=${f%.aar}
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d classes; fi; done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt v1 predates the <id name=".."/> shorthand that newer AARs use
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' {} +
    S+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
