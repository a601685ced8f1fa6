#!/usr/bin/env bash
# Android build step for plain Maven (no Gradle, no Android SDK). Linux, x86_64 or arm64.
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has written the
# lists of AAR files and of support-library jars (colon separated, in Maven's resolution order).
#
#  1. jetifies the support-library builds (AARs named in JETIFY_AARS, jars listed in JETIFY_LIST)
#     with the served jetifier (class path from build/jetifier/pom.xml);
#  2. unpacks each AAR into $OUT/unpacked/<name>/ and rewrites the few resource constructs of
#     newer AARs that Debian's aapt (v1, Android 10) rejects;
#  3. merges classes.jar and libs/*.jar of the main AARs (and the jetified jars) into $AAR_CLASSES
#     and of the test-only AARs into $TEST_AAR_CLASSES;
#  4. runs aapt once: R.java for the app package and for $EXTRA_PACKAGES, the app's R.txt, and
#     a resources APK (resources.arsc + binary manifest + assets) that Robolectric loads;
#  5. writes each library's R.java with just the symbols of its R.txt and the app's final ids.
set -euo pipefail

: "${OUT:?}" "${AAR_LIST:?}" "${TEST_AAR_LIST:?}" "${AAR_CLASSES:?}" "${TEST_AAR_CLASSES:?}"
: "${MANIFEST:?}" "${RES_DIR:?}" "${R_DIR:?}" "${APK:?}" "${JETIFY_LIST:?}"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
HERE=$(cd "$(dirname "$0")" && pwd)

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$OUT/unpacked" "$OUT/jetified"

# jetify FILE: prints the AndroidX copy of FILE (made once)
jetify() {
  local in=$1 out="$OUT/jetified/$(basename "$1")"
  if [ ! -f "$out" ]; then
    if [ ! -f "$OUT/jetifier-cp.txt" ]; then
      mvn -q -f "$HERE/jetifier/pom.xml" ${MAVEN_REPO_LOCAL:+-Dmaven.repo.local="$MAVEN_REPO_LOCAL"} \
        dependency:build-classpath -Dmdep.outputFile="$OUT/jetifier-cp.txt" >&2
    fi
    java -cp "$(cat "$OUT/jetifier-cp.txt")" "$HERE/jetifier/Jetify.java" "$in" "$out.tmp" >&2
    mv "$out.tmp" "$out"
  fi
  echo "$out"
}

# aapt v1 predates some syntax of aapt2-era AARs; rewrite it in the unpacked copy only.
sanitize() {
  local res=$1
  [ -d "$res" ] || return 0
  find "$res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
  find "$res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

# unpack_all LIST CLASSES_DIR [JARS_LIST]: unpacks the AARs of LIST (jetifying those that match
# JETIFY_AARS), merges their classes and the jetified jars of JARS_LIST into CLASSES_DIR (only when
# a list changed), prints the unpacked directories in LIST order.
unpack_all() {
  local list=$1 classes=$2 jars=${3:-} aar name dir j changed=0
  local stamp="$classes.list"
  cat "$list" ${jars:+"$jars"} > "$classes.list.new"
  if [ ! -d "$classes" ] || [ ! -f "$stamp" ] || ! cmp -s "$classes.list.new" "$stamp"; then
    changed=1; rm -rf "$classes"; mkdir -p "$classes"
  fi
  local aars=()
  IFS=':' read -r -a aars < <(tr -d '\n' < "$list"; echo)
  for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$OUT/unpacked/$name"
    if [ ! -f "$dir/.done" ]; then
      if [[ -n "${JETIFY_AARS:-}" && "$name" =~ ^(${JETIFY_AARS})- ]]; then aar=$(jetify "$aar"); fi
      rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"; sanitize "$dir/res"; touch "$dir/.done"
    fi
    if [ $changed = 1 ]; then
      if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes"; fi
      for j in "$dir"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$classes"; fi; done
    fi
    echo "$dir"
  done
  if [ -n "$jars" ] && [ $changed = 1 ]; then
    local list_jars=()
    IFS=':' read -r -a list_jars < <(tr -d '\n' < "$jars"; echo)
    for j in "${list_jars[@]}"; do
      [ -n "$j" ] || continue
      unzip -q -o "$(jetify "$j")" -d "$classes" -x 'META-INF/*'
    done
  fi
  mv "$classes.list.new" "$stamp"
}

mapfile -t MAIN_DIRS < <(unpack_all "$AAR_LIST" "$AAR_CLASSES" "$JETIFY_LIST")
unpack_all "$TEST_AAR_LIST" "$TEST_AAR_CLASSES" >/dev/null

manifest_package() { sed -n -E 's/.*package="([^"]+)".*/\1/p' "$1" | head -n1; }

# aapt arguments: the app's res first (the first -S wins a clash), then libraries in Maven order
APP_PKG=$(manifest_package "$MANIFEST")
args=(package -f -m --auto-add-overlay -M "$MANIFEST" -S "$RES_DIR")
if [ -n "${ASSETS_DIR:-}" ] && [ -d "$ASSETS_DIR" ]; then args+=(-A "$ASSETS_DIR"); fi
declare -A rtxt=()   # library package -> R.txt files (the symbols its classes use)
full_r=()            # packages that get a full copy of R through aapt --extra-packages
for dir in "${MAIN_DIRS[@]}"; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then args+=(-S "$dir/res"); fi
  if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then args+=(-A "$dir/assets"); fi
  pkg=$(manifest_package "$dir/AndroidManifest.xml")
  if [ -z "$pkg" ] || [ "$pkg" = "$APP_PKG" ]; then continue; fi
  if [ ! -f "$dir/R.txt" ]; then full_r+=("$pkg")
  elif [ -s "$dir/R.txt" ]; then rtxt[$pkg]="${rtxt[$pkg]:-} $dir/R.txt"; fi
done
for pkg in ${EXTRA_PACKAGES//:/ }; do full_r+=("$pkg"); done
extra=$(printf '%s\n' "${full_r[@]}" | awk 'NF && !seen[$0]++' | paste -sd: -)
signature="$APP_PKG|$extra|${!rtxt[*]}"

newer=$(find "$MANIFEST" "$RES_DIR" ${ASSETS_DIR:+"$ASSETS_DIR"} "$AAR_LIST" -newer "$APK" -print -quit 2>/dev/null || echo missing)
if [ -f "$APK" ] && [ -d "$R_DIR" ] && [ -z "$newer" ] && [ "$(cat "$OUT/r-signature.txt" 2>/dev/null)" = "$signature" ]; then
  echo "android-prepare: resources up to date"
  exit 0
fi

rm -rf "$R_DIR" "$OUT/r-signature.txt"; mkdir -p "$R_DIR" "$(dirname "$APK")"
args+=(-I "$FRAMEWORK_RES" -J "$R_DIR" --output-text-symbols "$OUT" -F "$APK.tmp")
if [ -n "$extra" ]; then args+=(--extra-packages "$extra"); fi
echo "$AAPT ${args[*]}" > "$OUT/aapt-command.txt"
"$AAPT" "${args[@]}"
mv "$APK.tmp" "$APK"

# Library R classes, as the Android Gradle plugin makes them: the library's R.txt symbols
# with the values of the app's R.txt.
for pkg in "${!rtxt[@]}"; do
  out="$R_DIR/${pkg//.//}/R.java"; mkdir -p "$(dirname "$out")"
  # shellcheck disable=SC2086
  awk -v pkg="$pkg" '
    FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; typ[k] = $1; next }
    { k = $2 " " $3; if (!(k in val) || (k in done)) next; done[k] = 1
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "    public static final " typ[k] " " $3 " = " val[k] ";\n" }
    END { print "package " pkg ";\n\npublic final class R {\n  private R() {}"
          for (i = 1; i <= n; i++) printf "  public static final class %s {\n    private %s() {}\n%s  }\n", order[i], order[i], body[order[i]]
          print "}" }' "$OUT/R.txt" ${rtxt[$pkg]} > "$out"
done
echo "$signature" > "$OUT/r-signature.txt"
echo "android-prepare: $(find "$R_DIR" -name R.java | wc -l) R classes, $APK"
