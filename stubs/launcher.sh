#!/usr/bin/env bash
# Builds the stand-in launcher (stubs/launcher, org.velmera.launcher.Main) as launcher.jar into the folder $1.
set -e
classes=$(mktemp -d)
javac -d "$classes" "$(dirname "$0")/launcher/org/velmera/launcher/Main.java"
jar cf "$1/launcher.jar" -C "$classes" .
rm -r "$classes"
