#!/usr/bin/env bash
# Build step run by Maven (generate-sources): fetches the libraries of scripts/libs.txt, unpacks
# their classes into target/classes, links the app's and the libraries' resources with Debian's
# aapt into R classes and a resource apk, and tells Robolectric where that apk and the manifest are.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/libs" "$T/classes" "$T/test-classes/com/android/tools"

# Maven puts no AAR on a class path and Google's POMs name their AARs as jars, so the whole set is
# copied as a flat list.
if [ ! -f "$T/libs/.done" ]; then
  items=$(sed -E 's#^([^:]*):([^:]*):([^:]*):(.*)$#<artifactItem><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>\4</type></artifactItem>#' scripts/libs.txt)
  cat > "$T/libs/pom.xml" <<POM
<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.6.1</version><configuration>
<outputDirectory>$T/libs</outputDirectory><artifactItems>$items
<artifactItem><groupId>androidx.test</groupId><artifactId>monitor</artifactId><version>1.8.0</version><type>aar</type><outputDirectory>$T/test-libs</outputDirectory></artifactItem>
</artifactItems></configuration></plugin></plugins></build></project>
POM
  mvn -q -B -f "$T/libs/pom.xml" dependency:copy
  touch "$T/libs/.done"
fi

# Unpacks each AAR; its classes, and the plain jars, go where javac and the tests find them.
if [ ! -f "$T/aar/.done" ]; then
  rm -rf "$T/aar"
  for f in "$T"/libs/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  done
  for j in "$T"/libs/*.jar; do unzip -qo "$j" -d "$T/classes"; done
  unzip -qo "$T"/test-libs/monitor-*.aar classes.jar -d "$T/test-libs"
  unzip -qo "$T/test-libs/classes.jar" -d "$T/test-classes"
  # aapt v1 (API 29 tools) refuses newer resource syntax in these libraries: rewritten to what it reads.
  rm -rf "$T"/aar/*/res/*-v[3-9][0-9]*
  perl -0777 -pi scripts/aapt-compat.pl $(find "$T"/aar/*/res -name '*.xml')
  touch "$T/aar/.done"
fi

# R for the app and for every library that has resources (library code reads its own R), and the
# resource apk that Robolectric loads. On duplicates the first -S wins: the app's, then Material's.
if [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer "$T/resources.apk" 2>/dev/null)" ] \
    || [ ! -f "$T/resources.apk" ]; then
  res=(-S src/main/res) pkgs= seen=
  for d in "$T"/aar/material-* "$T"/aar/appcompat-1.* "$T"/aar/*; do
    [[ $seen == *" $d "* ]] && continue || seen+=" $d "
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"):
  done
  rm -rf "$T/r" && mkdir "$T/r"
  aapt package -f -m --auto-add-overlay --extra-packages "${pkgs%:}" -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J "$T/r" -F "$T/resources.apk"
  # android:lStar (API 31) was dropped above; androidx.core still reads its index.
  sed -i 's/\( *\)public static final int ColorStateListItem_lStar.*/&\n\1public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;/' \
    "$T/r/androidx/core/R.java"
  javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.symeto.hotspot.captive.portal.scanner
CFG
