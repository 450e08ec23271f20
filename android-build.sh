#!/usr/bin/env bash
# Called by Maven (pom.xml): unpacks each AAR that it copied, puts their classes on the class path (androidx.test's on
# the test one only) and makes resources.ap_ and R, for the app and each library, with aapt.
set -e
aars=$1 r=$2 target=$(dirname "$1")
mkdir -p "$target/classes" "$target/test-libs" "$r"
res=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  case $(basename "$aar") in androidx.test*) out=$target/test-libs ;; *) out=$target/classes ;; esac
  [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$dir/classes.jar")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=($(grep -o ' package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" -J "$r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
