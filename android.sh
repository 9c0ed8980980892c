#!/usr/bin/env bash
# Before mvn: the AndroidX AARs and jars, without their deps (their POMs fail in Maven), unpacked
# into target/classes; their res linked by aapt into R classes and target/app.apk.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -d target/libs ]; then
  mkdir -p target
  deps=""
  while read -r g as v t; do
    for a in ${as//,/ }; do
      deps+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type>\
<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
  done <<'LIST'
androidx.compose.ui ui-android,ui-geometry-android,ui-graphics-android,ui-text-android,ui-unit-android,ui-util-android 1.7.6
androidx.compose.runtime runtime-android,runtime-saveable-android 1.7.6
androidx.compose.foundation foundation-android,foundation-layout-android 1.7.6
androidx.compose.animation animation-android,animation-core-android 1.7.6
androidx.compose.material material-ripple-android,material-icons-core-android 1.7.6
androidx.compose.material3 material3-android 1.3.1
androidx.activity activity,activity-compose 1.9.3
androidx.lifecycle lifecycle-runtime-android,lifecycle-runtime-compose-android,lifecycle-viewmodel-android,lifecycle-viewmodel-compose-android,lifecycle-viewmodel-savedstate 2.8.7
androidx.lifecycle lifecycle-common-jvm 2.8.7 jar
androidx.navigation navigation-common,navigation-runtime,navigation-compose 2.8.5
androidx.savedstate savedstate 1.2.1
androidx.core core,core-ktx 1.13.1
androidx.customview customview-poolingcontainer 1.0.0
androidx.annotation annotation-experimental 1.4.1
androidx.emoji2 emoji2 1.3.0
androidx.graphics graphics-path 1.0.1
androidx.arch.core core-runtime 2.2.0
androidx.arch.core core-common 2.2.0 jar
androidx.test monitor 1.8.0
androidx.annotation annotation-jvm 1.8.1 jar
androidx.collection collection-jvm 1.4.4 jar
org.jetbrains.kotlinx kotlinx-coroutines-android,kotlinx-coroutines-core-jvm 1.8.1 jar
LIST
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId>\
<version>1</version><dependencies>$deps</dependencies></project>" > target/deps.xml
  mvn -B -q -f target/deps.xml dependency:copy-dependencies -DoutputDirectory=libs
fi
rm -rf target/aar target/gen && mkdir -p target/classes target/aar target/gen
res=() pkgs=()
for f in target/libs/*; do
  case $f in *.jar) unzip -qo "$f" -d target/classes; continue;; esac
  d=target/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d target/classes
  [ -f "$d/libs/repackaged.jar" ] && unzip -qo "$d/libs/repackaged.jar" -d target/classes
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
      -e 's#</id>#</item>#' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J target/gen -F target/app.apk
javac -d target/classes $(find target/gen -name R.java)
