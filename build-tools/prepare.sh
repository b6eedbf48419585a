#!/usr/bin/env bash
# Run by the build in generate-sources. Takes the closure in deps.txt non-transitively, unpacks its
# classes into target/classes (test ones into target/test-classes), links src/main/res and the AARs'
# res with aapt2 at the ids of the hand-kept R classes, generates the libraries' R classes and writes
# the test_config.properties through which Robolectric finds the manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target; C=$T/res-compiled; GEN=$T/generated-sources/r
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$C" "$GEN"; mkdir -p $T/deps/aar "$C" "$GEN" $T/classes $T/test-classes/com/android/tools $T/native

if [ ! $T/deps/pom.xml -nt build-tools/deps.txt ]; then
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>0</version><dependencies>'
    grep -v '^#' build-tools/deps.txt | awk -F: '{ printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n", $1, $2, $3, $4 }'
    echo '</dependencies></project>'; } > $T/deps/pom.xml.new
  mvn -q -B -f $T/deps/pom.xml.new org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -DoutputDirectory=$T/deps/lib -Dmdep.prependGroupId=true -Dmdep.stripVersion=true
  grep -v '^#' build-tools/deps.txt | while IFS=: read -r g a v t s; do
    f=$T/deps/lib/$g.$a.$t; out=$T/classes; [ "$s" = test ] && out=$T/test-classes
    if [ "$t" = aar ]; then
      d=$T/deps/aar/$g.$a; unzip -qo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    else unzip -qo "$f" -d $out; fi
  done
  rm -f $T/classes/module-info.class $T/test-classes/module-info.class
  mv $T/deps/pom.xml.new $T/deps/pom.xml
fi

aapt2 compile --dir build-tools/framework-stub/res -o "$C/framework-stub.zip"
aapt2 link -o $T/framework-stub.apk --manifest build-tools/framework-stub/AndroidManifest.xml "$C/framework-stub.zip"
overlays=(); pkgs=()
for d in $T/deps/aar/*/; do
  [ -d "$d/res" ] || continue
  n=$(basename "$d"); aapt2 compile --dir "$d/res" -o "$C/$n.zip"; overlays+=(-R "$C/$n.zip")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt2 compile --dir src/main/res -o "$C/app.zip"
# The ids of the first commit's R classes, as aapt2 stable ids (style Theme_X is resource Theme.X).
awk '/final class [a-z]+ /{ t = $5 } /static int/{ n = $4; if (t == "style") gsub("_", ".", n); printf "link.lro.agent:%s/%s = 0x%08x\n", t, n, $6 }' \
  src/main/java/link/lro/agent/R.java src/main/java/link/lro/core/R.java > $T/stable-ids.txt
aapt2 link -o $T/resources.ap_ -I "$FRAMEWORK" -I $T/framework-stub.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${overlays[@]}" -R "$C/app.zip" --stable-ids $T/stable-ids.txt \
  --java "$GEN" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" --non-final-ids
rm -f "$GEN/link/lro/agent/R.java"   # the app's R classes are the hand-kept ones in src/main/java

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=link.lro.agent
PROPS
