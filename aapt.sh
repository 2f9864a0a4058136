#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes (on the
# compile and test class path) and links the app's and the libraries' resources with aapt into
# R.java files and target/resources.ap_, which Robolectric loads.
set -e
cd "$(dirname "$0")"
T=target
for f in $T/aar/*.aar; do
  d=${f%.aar}
  mkdir -p "$d" && (cd "$d" && jar xf "../$(basename "$f")")
  mkdir -p $T/classes && (cd $T/classes && jar xf "../aar/$(basename "$d")/classes.jar")
done
mkdir -p $T/generated-sources/r
S=""; P=""
for d in $T/aar/*/; do
  [ -d "$d/res" ] && S="$S -S $d/res"
  # an R class for each library package, except androidx.cardview, whose R.java the project holds
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ "$p" = androidx.cardview ] || P="$P:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -J $T/generated-sources/r --custom-package com.tortaria.game \
  --extra-packages "${P#:}" -F $T/resources.ap_
