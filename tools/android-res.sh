#!/bin/bash
# Android resource + AAR step for a Maven build (run by exec-maven-plugin in generate-sources).
# Input : target/aar/main/*.aar and target/aar/test/*.aar (copied there by maven-dependency-plugin)
# Output: target/classes            <- classes.jar (+ libs/*.jar) of every main AAR
#         target/test-classes       <- classes.jar of every test-scope AAR (androidx.test:monitor)
#         target/generated-sources/r <- R.java for the app and every library package
#         target/resources.ap_       <- packaged resources (binary manifest + resources.arsc + res/ + assets/)
set -euo pipefail
T=${1:?usage: android-res.sh <target dir> <app manifest> <app res dir>}
MANIFEST=${2:?}
RES=${3:?}
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

# 1. unpack each AAR, put its classes onto the class paths
for scope in main test; do
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  mkdir -p "$out"
  for a in "$T/aar/$scope"/*.aar; do
    [ -f "$a" ] || continue
    d="${a%.aar}"
    rm -rf "$d"; unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && { unzip -qo "$j" -d "$out" -x 'META-INF/*' >/dev/null || [ $? = 11 ]; }  # 11: jar had no META-INF
    done
  done
done

# 2. R.java for the app + library packages, and the resource apk
res_args=(-S "$RES")
pkgs=()
for a in "$T/aar/main"/*.aar; do
  d="${a%.aar}"
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" -I "$FW" \
  $([ -d "$(dirname "$RES")/assets" ] && echo -A "$(dirname "$RES")/assets") \
  ${extra:+--extra-packages "$extra"} \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
