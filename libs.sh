#!/bin/bash
# Maven can't resolve the androidx graph: unpack each library into target/classes.
set -e
r=$PWD; mkdir -p target/libs/gen; cd target/libs
l=lifecycle:lifecycle
for d in androidx.{compose.{animation:animation{,-core},foundation:foundation{,-layout},runtime:runtime{,-saveable},\
ui:ui{,-geometry,-graphics,-text,-unit,-util,-test,-test-junit4}}-android:1.7.6,activity:activity{,-compose}:1.9.3,\
core:core{,-ktx}:1.13.1,$l-{runtime{,-compose}-android,viewmodel-android,viewmodel-savedstate}:2.8.3,\
savedstate:savedstate:1.2.1,arch.core:core-runtime:2.2.0,emoji2:emoji2:1.3.0,customview:customview-poolingcontainer:1.0.0,\
tracing:tracing:1.0.0,test{:core:1.7.0,:monitor:1.8.0,.ext:junit:1.3.0,.espresso:espresso-{core,idling-resource}:3.7.0}}:aar \
  androidx.{$l-common-jvm:2.8.3,arch.core:core-common:2.2.0,collection:collection-jvm:1.4.4} \
  org.jetbrains.kotlinx:kotlinx-coroutines-{android,core-jvm,test-jvm}:1.8.1 org.hamcrest:hamcrest-library:1.3
do mvn -q dependency:copy -Dartifact=$d -DoutputDirectory=.; done
for f in *.aar; do unzip -qo $f -d ${f%.aar}; done
for f in *.jar */classes.jar; do unzip -qo $f -d $r/target/classes; done
sed -i '/android:lStar/d; s/<id name=/<item type="id" name=/' */res/values*/*.xml
aapt p -f -m --auto-add-overlay -M $r/src/main/AndroidManifest.xml -S $r/src/main/res $(printf ' -S %s' */res) \
  -I /usr/share/android-framework-res/framework-res.apk -F $r/target/r.apk -J gen \
  --extra-packages $(grep -ho 'package="[^"]*' */AndroidManifest.xml | cut -c10- | paste -sd:)
javac -d $r/target/classes $(find gen/androidx -name R.java)
