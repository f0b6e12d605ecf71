#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin wrote target/aar-main.txt (compile/runtime AARs, in pom order)
# and target/aar-all.txt (the same plus test-scoped AARs, e.g. Robolectric's androidx.test:monitor).
#  1. unpack every AAR under target/aar/<name>/ and patch its res/ for Debian's aapt (v1)
#  2. put each AAR's classes.jar (+ libs/*.jar) into target/classes (test AARs: target/test-classes),
#     so javac, kotlinc and surefire see them with no extra classpath configuration
#  3. aapt: R.java for the app package and the extra packages (target/generated-sources/r),
#     the packaged resources (target/android/resources.ap_); small R.java for every AAR package
#  4. com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
BASEDIR=$1; TARGET=$2; APP_PACKAGE=$3; EXTRA_PACKAGES=$4; FRAMEWORK_RES=$5

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
ASSETS=$BASEDIR/src/main/assets
AAR_DIR=$TARGET/aar
GEN=$TARGET/generated-sources/r
OUT=$TARGET/android
mkdir -p "$AAR_DIR" "$OUT" "$TARGET/classes" "$TARGET/test-classes"

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# unpack AAR $1 into $AAR_DIR/<name>, its classes into directory $2; prints the unpacked dir
unpack() {
  local aar=$1 classes=$2 name dir jar
  name=$(basename "$aar" .aar)
  dir=$AAR_DIR/$name
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qq -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$classes"; fi
    done
    if [ -d "$dir/res" ]; then
      # aapt (v1) rejects some things that AAPT2-era libraries contain; rewrite them:
      #  <id name="x"/>                                   -> <item type="id" name="x"/>
      #  <attr format="float" name="android:alpha"/>      -> <attr name="android:alpha"/>
      #     (a declare-styleable re-declaring a framework attr: "already defined")
      #  <dimen name="x">30%</dimen>                       -> <item type="dimen" format="fraction" ...>
      #  <attr name="android:lStar"/> (API 31) in a declare-styleable -> local attr "android_lStar", so that
      #     R.styleable.ColorStateListItem_android_lStar still exists for androidx.core >= 1.7 (never set);
      #     android:lStar="..." in color state lists is dropped
      #  "@id/x" pointing forward in a layout             -> "@+id/x"
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*/*' -exec sed -i -E -e 's#[[:space:]]android:lStar="[^"]*"##g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*/*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      #  res/*-v30 ... res/*-v99 folders: resources for API levels newer than the framework-res.apk
      #     (API 29) that aapt links against (e.g. @android:color/system_neutral1_10 in values-v31): dropped
      find "$dir/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v([3-9][0-9])(-.*)?$' -exec rm -rf {} +
    fi
    touch "$dir/.unpacked"
  fi
  echo "$dir"
}

IFS=: read -r -a MAIN_AARS < "$TARGET/aar-main.txt" || true
IFS=: read -r -a ALL_AARS < "$TARGET/aar-all.txt" || true

RES_ARGS=(-S "$BASEDIR/src/main/res")
AAR_PACKAGES=""
AAR_DIRS=()
for aar in "${MAIN_AARS[@]}"; do
  [ -n "$aar" ] || continue
  dir=$(unpack "$aar" "$TARGET/classes")
  AAR_DIRS+=("$dir")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  if [ -n "$pkg" ]; then AAR_PACKAGES="$AAR_PACKAGES:$pkg"; fi
done
for aar in "${ALL_AARS[@]}"; do   # test-scoped AARs: classes only
  [ -n "$aar" ] || continue
  case ":$(cat "$TARGET/aar-main.txt"):" in *":$aar:"*) continue ;; esac
  unpack "$aar" "$TARGET/test-classes" >/dev/null
done

# merged assets: the AARs' assets/ (earlier in the list wins), then the app's src/main/assets (wins)
MERGED_ASSETS=$OUT/assets
rm -rf "$MERGED_ASSETS"; mkdir -p "$MERGED_ASSETS"
for (( i=${#AAR_DIRS[@]}-1; i>=0; i-- )); do
  if [ -d "${AAR_DIRS[$i]}/assets" ]; then cp -r "${AAR_DIRS[$i]}/assets/." "$MERGED_ASSETS/"; fi
done
if [ -d "$ASSETS" ]; then cp -r "$ASSETS/." "$MERGED_ASSETS/"; fi
ASSET_ARGS=(-A "$MERGED_ASSETS")

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$MANIFEST" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --custom-package "$APP_PACKAGE" ${EXTRA_PACKAGES:+--extra-packages "$EXTRA_PACKAGES"} \
  -F "$OUT/resources.ap_"

# R classes of the AAR packages: aapt's --extra-packages would write a full copy per package
# (~60 x 5000 constants: +9 s aapt, +20 s javac). Instead each library R.<type> is an empty
# subclass of the app's R.<type>: library bytecode does getstatic androidx/appcompat/R$attr.x,
# which the JVM resolves in the superclass. The app's (and the extra packages') R stay final.
APP_R=$GEN/${APP_PACKAGE//.//}/R.java
sed -i -E 's/^(    public static) final (class [A-Za-z_]+ \{)/\1 \2/' "$APP_R"
TYPES=$(sed -n -E 's/^    public static class ([A-Za-z_]+) \{.*/\1/p' "$APP_R")
for pkg in ${AAR_PACKAGES//:/ }; do
  f=$GEN/${pkg//.//}/R.java
  [ -f "$f" ] && continue
  mkdir -p "$(dirname "$f")"
  {
    echo "package $pkg;"
    echo "/** Generated by android-prepare.sh: the app's resource ids ($APP_PACKAGE.R). */"
    echo "public final class R {"
    echo "    private R() {}"
    for t in $TYPES; do echo "    public static final class $t extends $APP_PACKAGE.R.$t {}"; done
    echo "}"
  } > "$f"
done

# Robolectric reads this from the test classpath (the keys AGP writes for includeAndroidResources)
CFG=$TARGET/test-classes/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_merged_assets=$MERGED_ASSETS
android_custom_package=$APP_PACKAGE
PROPS
