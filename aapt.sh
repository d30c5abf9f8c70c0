#!/bin/sh
# Unpacks the support library AARs onto the class path and makes R with aapt (see README).
set -e
T=${1:-target}
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (mkdir -p "$2" && cd "$2" && jar xf "$1"); fi; }
LIB_RES=""; PKGS=""
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
for a in "$T"/aar/main/*.aar; do
  d="${a%.aar}"; x "$(realpath "$a")" "$d"
  [ -f "$d/classes.jar" ] && x "$(realpath "$d/classes.jar")" "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
    LIB_RES="$LIB_RES -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS="${PKGS:+$PKGS:}$p"
  fi
done
for a in "$T"/aar/test/*.aar; do
  d="${a%.aar}"; x "$(realpath "$a")" "$d"
  [ -f "$d/classes.jar" ] && x "$(realpath "$d/classes.jar")" "$T/test-classes"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $LIB_RES -A src/main/assets --extra-packages "$PKGS" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The project keeps its own Manifest.java (permission names).
rm -f "$T/generated-sources/r/com/zalnovio/ubrowser/Manifest.java"
