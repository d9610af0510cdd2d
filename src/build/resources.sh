#!/usr/bin/env bash
# Unpacks the AARs (classes into target/classes, resources into target/res) and makes R with Debian's aapt.
set -euo pipefail
t=target
rm -rf $t/generated-sources/r $t/generated-sources/rlib
mkdir -p $t/classes $t/aar $t/res $t/generated-sources/r $t/generated-sources/rlib
pkgs=()
res=()
for f in $t/aars/*.aar; do
  n=$(basename "$f" .aar)
  d=$t/aar/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d $t/classes
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      cp -r "$d/res" "$t/res/$n"
      find "$t/res/$n" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      find "$t/res/$n" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
  fi
  if [ -d "$t/res/$n" ]; then
    res+=(-S "$t/res/$n")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
# the libraries' R classes go apart, for javac only (see the pom)
for d in $t/generated-sources/r/*; do
  [ "$d" = $t/generated-sources/r/com ] || mv "$d" $t/generated-sources/rlib/
done
for d in $t/generated-sources/r/com/*; do
  [ "$d" = $t/generated-sources/r/com/ralvatec ] || { mkdir -p $t/generated-sources/rlib/com; mv "$d" $t/generated-sources/rlib/com/; }
done
