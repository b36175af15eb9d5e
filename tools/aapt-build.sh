#!/usr/bin/env bash
# Android resource step of the Maven build (no Android SDK, no Gradle).
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs:
#   aapt-build.sh TARGET MANIFEST RES_DIRS EXTRA_PACKAGES ASSETS_DIR
#     TARGET          ${project.build.directory}
#     MANIFEST        the app's AndroidManifest.xml (text)
#     RES_DIRS        ':'-separated res dirs of the app, highest priority first (app, then its library modules)
#     EXTRA_PACKAGES  ':'-separated extra packages that get an R class (the app's library packages);
#                     the package of every AAR is added automatically
#     ASSETS_DIR      assets folder (may be missing)
# It
#  1. unzips each AAR (target/aar-files/*.aar -> target/aar/<name>/, target/aar-test-files -> target/aar-test/),
#     puts every AAR's classes.jar (+ libs/*.jar) into target/classes, and the test AARs' jars into
#     target/aar-test-classes (surefire additionalClasspathElements);
#  2. runs Debian's aapt once over the app's res + every AAR's res, giving target/aapt/resources.ap_ and
#     R.java (final ints, identical ids) for the app package and every extra package.
set -euo pipefail
TARGET="$1"; MANIFEST="$2"; IFS=: read -r -a RES_DIRS <<< "$3"; IFS=: read -r -a EXTRA_PKGS <<< "$4"; ASSETS="$5"
AAPT="${AAPT:-aapt}"
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

extract() { # zip/jar/aar dest  (unzip is much faster than one JVM per jar; jar comes with every JDK)
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

# 1. AARs
rm -rf "$TARGET/aar" "$TARGET/aar-test" "$TARGET/aar-test-classes"
for kind in aar aar-test; do
  [ -d "$TARGET/$kind-files" ] || continue
  for f in "$TARGET/$kind-files"/*.aar; do
    [ -f "$f" ] && extract "$f" "$TARGET/$kind/$(basename "$f" .aar)"
  done
done
mkdir -p "$TARGET/classes" "$TARGET/aar-test-classes"
# sorted, so the -S order (and so the ids) never depends on the file system
mapfile -t AARS < <(find "$TARGET/aar" -mindepth 1 -maxdepth 1 -type d 2>/dev/null | sort)
for d in "${AARS[@]}"; do
  [ -f "$d/classes.jar" ] && extract "$d/classes.jar" "$TARGET/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && extract "$j" "$TARGET/classes"; done
done
if [ -d "$TARGET/aar-test" ]; then
  while IFS= read -r j; do extract "$j" "$TARGET/aar-test-classes"; done < <(find "$TARGET/aar-test" -name '*.jar' | sort)
fi
rm -rf "$TARGET/classes/META-INF" "$TARGET/aar-test-classes/META-INF"

# 2. aapt
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
APP_PKG=$(pkg_of "$MANIFEST")
PKGS=("${EXTRA_PKGS[@]}")
RES_ARGS=()
for r in "${RES_DIRS[@]}"; do [ -d "$r" ] && RES_ARGS+=(-S "$r"); done
for d in "${AARS[@]}"; do
  p=$(pkg_of "$d/AndroidManifest.xml"); [ -n "$p" ] && PKGS+=("$p")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -v '^$' | grep -vx "$APP_PKG" | sort -u | paste -sd: -)
ASSET_ARGS=(); [ -d "$ASSETS" ] && ASSET_ARGS=(-A "$ASSETS")

rm -rf "$TARGET/generated-sources/aapt"; mkdir -p "$TARGET/generated-sources/aapt" "$TARGET/aapt"
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$TARGET/generated-sources/aapt" \
  -F "$TARGET/aapt/resources.ap_"
