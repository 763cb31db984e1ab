#!/usr/bin/env bash
# Makes Android AAR dependencies usable in a plain Maven build (no Gradle, no Android SDK).
#
#   aar.sh classes LIST UNPACK_DIR CLASSES_DIR
#       LIST is the file that dependency:build-classpath wrote (AAR paths, ':'-separated,
#       in Maven's dependency order). Each AAR is unpacked into UNPACK_DIR/NN-name/ and its
#       classes.jar (+ libs/*.jar) extracted into CLASSES_DIR: target/classes for the app's AARs
#       (so javac and the tests see them), a separate folder for test-only AARs (the pom adds
#       it to surefire's class path).
#
#   aar.sh aapt UNPACK_DIR
#       Runs Debian's aapt over the app's res/ plus every unpacked AAR's res/, writes R.java for
#       the app package and for every AAR package with resource symbols (--extra-packages), and
#       the packaged resources (resources.ap_) that Robolectric loads. Settings come from the
#       environment: AAPT, FRAMEWORK_RES, APP_MANIFEST, APP_RES, APP_ASSETS, R_DIR, RES_APK.
set -euo pipefail

extract() { # zip dest
  if command -v unzip >/dev/null 2>&1; then unzip -q -o "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

case "$1" in
classes)
  list=$2 unpack=$3 classes=$4
  rm -rf "$unpack"; mkdir -p "$unpack" "$classes"
  [ -s "$list" ] || exit 0
  i=0
  IFS=':' read -r -a aars <<< "$(tr -d '\n' < "$list")"
  for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    i=$((i + 1))
    # numbered dirs keep Maven's order and keep apart artifacts with equal file names
    # (android.arch.core:runtime:1.1.1 and android.arch.lifecycle:runtime:1.1.1)
    dir=$(printf '%s/%02d-%s' "$unpack" "$i" "$(basename "$aar" .aar)")
    mkdir -p "$dir"
    extract "$aar" "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && extract "$jar" "$classes"
    done
  done
  rm -rf "$classes/META-INF/MANIFEST.MF"
  ;;
aapt)
  unpack=$2
  : "${AAPT:=aapt}" "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
  : "${APP_MANIFEST:?}" "${APP_RES:?}" "${R_DIR:?}" "${RES_APK:?}"
  if ! command -v "$AAPT" >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
    echo "aar.sh: needs $AAPT and $FRAMEWORK_RES (Debian: apt-get install -y aapt android-framework-res)" >&2
    exit 1
  fi
  args=(package -f -m --auto-add-overlay -M "$APP_MANIFEST" -I "$FRAMEWORK_RES" -S "$APP_RES")
  pkgs=()
  for dir in "$unpack"/*/; do
    dir=${dir%/}
    # earlier -S wins: app first, then the AARs in Maven's dependency order
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then args+=(-S "$dir/res"); fi
    # an R class for each library package that has resource symbols (non-empty R.txt)
    if [ -s "$dir/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      case " ${pkgs[*]-} " in *" $pkg "*) ;; *) pkgs+=("$pkg") ;; esac
    fi
  done
  if [ -n "${APP_ASSETS:-}" ] && [ -d "$APP_ASSETS" ]; then args+=(-A "$APP_ASSETS"); fi
  if [ ${#pkgs[@]} -gt 0 ]; then args+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi
  rm -rf "$R_DIR"; mkdir -p "$R_DIR" "$(dirname "$RES_APK")"
  args+=(-J "$R_DIR" -F "$RES_APK")
  echo "$AAPT ${args[*]}" > "$(dirname "$RES_APK")/aapt-command.txt"
  "$AAPT" "${args[@]}"
  ;;
*) echo "usage: $0 classes LIST UNPACK_DIR CLASSES_DIR | aapt UNPACK_DIR" >&2; exit 2 ;;
esac
