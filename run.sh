#!/bin/sh
# Builds the MIDlet suite and starts it in MicroEmulator's window on a copy of the sample drive
# in stubs/. Maven options, such as -Dwallpaper=0:\\Empty, go to the build.
set -e
cd "$(dirname "$0")"
mvn -q -B clean package dependency:build-classpath -Dmdep.outputFile=target/cp -DskipTests "$@"
mkdir -p target/drive/0/Empty
cp -r stubs/0 target/drive/
exec java -Dsiemens.root=target/drive -cp "$(cat target/cp):target/classes" \
    org.microemu.app.Main --appclassloader relaxed target/WaCh-2.0.jar
