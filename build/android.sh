#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AndroidX AARs' classes onto the class
# path and compiles the resources with Debian's aapt into target/resources.ap_ (read by
# Robolectric), generating the R classes.
#   $1 = framework-res.apk
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=$1
mkdir -p $T/classes $T/test-classes $T/aars

unpack() { # $1 = aar, $2 = where its classes go
  local name dir; name=$(basename "$1" .aar); dir=$T/aars/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
    # aapt v1 does not know aapt2's <id name=".."/> tag
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' {} +
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}
for a in $T/aar-files/main/*.aar; do unpack "$a" $T/classes; done
for a in $T/aar-files/test/*.aar; do
  [ -f "$T/aar-files/main/$(basename "$a")" ] || unpack "$a" $T/test-classes
done

# android:lStar (API 31) is missing from Debian's framework-res.apk; androidx.core uses it.
if [ ! -f $T/fwext/fwext.apk ]; then
  mkdir -p $T/fwext/res/values
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > $T/fwext/AndroidManifest.xml
  printf '<resources>\n<attr name="lStar" format="float"/>\n<public type="attr" name="lStar" id="0x01010647"/>\n</resources>\n' > $T/fwext/res/values/lstar.xml
  aapt package -f -x -M $T/fwext/AndroidManifest.xml -S $T/fwext/res -I "$FRAMEWORK" -F $T/fwext/fwext.apk
fi

res=(); pkgs=(cn.cj.flutter_auth_sdk cj.youdao.ydasr)
for dir in $T/aars/*/; do
  if [ -d "$dir/res" ] && [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" -I $T/fwext/fwext.apk -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_ 2>&1 | { grep -v 'ResourceType W' || true; }
exit "${PIPESTATUS[0]}"
