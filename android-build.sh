#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies has copied
# every AAR to target/aars/<scope>/. Unpacks them, puts their classes on the class path
# (compile/runtime scope -> target/classes, test scope -> target/test-classes), and runs Debian's
# aapt to make R.java for the app, every AAR package and the app's module packages, and
# target/app.ap_ for Robolectric. Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
res=() pkgs=()
for aar in "$T"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")") d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  case $scope in test) out=$T/test-classes ;; compile|runtime) out=$T/classes ;; *) continue ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ "$out" = "$T/classes" ] && [ -d "$d/res" ]; then
    # aapt2-only syntax that Debian's aapt (v1) rejects: <id name="x"/> -> <item type="id" name="x"/>
    sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' "$d"/res/values*/*.xml
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# the app's modules import R from their own packages; all share the one res/ folder
for m in appstore elasticsearchprovider interactions reviewprompt troponotes drugmonograph; do
  pkgs+=("com.ralnotor.troposphere.$m")
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/app.ap_"
