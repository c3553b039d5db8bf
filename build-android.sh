#!/usr/bin/env bash
# exec-maven-plugin, generate-sources, after maven-dependency-plugin copied the AARs to target/aars/{main,test}.
# args: basedir, target dir, framework-res.apk
set -euo pipefail
BASE=$1; T=$2; FW=${3:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
for s in main test; do                       # unzip each AAR; its classes.jar (+libs/*.jar) onto the classpath
  dest=$T/classes; [ $s = test ] && dest=$T/test-classes
  rm -rf "$T/aars/$s/x"; mkdir -p "$T/aars/$s/x" "$dest"
  for a in "$T/aars/$s"/*.aar; do
    [ -f "$a" ] || continue
    d=$T/aars/$s/x/$(basename "$a" .aar); unzip -q -o "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
  done
done
# aapt v1 rejects aapt2's <id name="x"/> (lifecycle>=2.3, savedstate>=1.1): rewrite to <item type="id" .../>
sed -i 's/<id name=/<item type="id" name=/g' "$T"/aars/main/x/*/res/values/values.xml 2>/dev/null || true
RES=(-S "$BASE/src/main/res"); PKGS=()
[ -d "$BASE/src/test/res" ] && RES+=(-S "$BASE/src/test/res")   # test-only data (a raw sound for the SoundPool test)
for d in "$T"/aars/main/x/*/; do             # every library that has res/: overlay it + generate its R
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    RES+=(-S "$d/res"); PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
GEN=$T/generated-sources/aapt; rm -rf "$GEN"; mkdir -p "$GEN"
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")   # assets MUST go in the .ap_
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" "${RES[@]}" "${ASSETS[@]}" \
  -I "$FW" -J "$GEN" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$T/resources.ap_"
