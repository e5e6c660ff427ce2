#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# has copied every AAR to target/aar/{main,test}/<artifactId>.aar.
#  1. unzips each AAR to target/aar/{main,test}/<artifactId>/ and its classes.jar (and libs/*.jar) into
#     target/classes (main scope) or target/test-classes (test scope)
#  2. runs aapt over src/main/res + the AARs' res/: R.java for com.velmeren, the extra app packages
#     and every AAR package (non-final ids), and the resources APK target/resources.ap_
#  3. writes com/android/tools/test_config.properties for Robolectric
#  4. links the selection (every .java/.kt under src/main/java and stubs/ less pom.xml's excluded list)
#     into target/selected, which both compilers read
set -euo pipefail
BASE=${1:-$(pwd)}
T=${2:-$BASE/target}
APP_PKG=com.velmeren
EXTRA_APP_PKGS=com.velmeren.isskit
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ] || {
  echo "android.sh: needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2; exit 1; }

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then rm -rf "$d"; unzip -qo "$aar" -d "$d"; fi
  done
  for jar in "$T"/aar/$scope/*/classes.jar "$T"/aar/$scope/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
done

# aapt (v1) cannot read some AAPT2-era library resources: rewrite the unpacked copies
python3 - "$T/aar/main" <<'PY'
import re, sys, pathlib, shutil
root = pathlib.Path(sys.argv[1])
for d in list(root.glob("*/res/*")):   # framework-res.apk here is API 29: drop res dirs for API 30+
    m = re.search(r"-v(\d+)$", d.name)
    if m and int(m.group(1)) > 29:
        shutil.rmtree(d)
files = [f for f in root.glob("*/res/**/*.xml")]
macros = {}
for f in files:
    if f.parent.name.startswith("values"):
        for name, val in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read_text(encoding="utf-8")):
            macros[name] = val.strip()
for f in files:
    s = o = f.read_text(encoding="utf-8")
    if f.parent.name.startswith("values"):
        s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)          # <id/> shorthand
        s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)                          # <macro> (aapt2 only)
        s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', s)    # framework attr re-declared
        s = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', s)
        s = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', s)                             # API 31 attr
        s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', s)
    else:
        s = s.replace('"@id/', '"@+id/')                                                      # forward @id refs
    s = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], s)
    if s != o:
        f.write_text(s, encoding="utf-8")
PY

res_args=()
[ -d "$BASE/src/main/res" ] && res_args+=(-S "$BASE/src/main/res")
pkgs=$EXTRA_APP_PKGS
for d in "$T"/aar/main/*/; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # the old support library (twowayview's and Iconify's) gives its classes only: its attrs clash with androidx core's
  # (other formats), and the classes in use read no resource
  case $p in android.support.*) continue;; esac
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
# assets: the app's and the AARs' (icon fonts) in one folder
rm -rf "$T/assets"; mkdir -p "$T/assets"
for a in "$T"/aar/main/*/assets "$BASE/src/main/assets"; do
  [ -d "$a" ] && cp -r "$a"/. "$T/assets"/
done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES" "${res_args[@]}" \
  --custom-package "$APP_PKG" --extra-packages "$pkgs" \
  -A "$T/assets" -J "$T/generated-sources/r" -F "$T/resources.ap_"

# android:lStar (API 31) is dropped above, but androidx.core reads R.styleable.ColorStateListItem_android_lStar:
# point that name at the library's own lStar attribute, which no colour list sets either
for r in $(grep -rl "ColorStateListItem_lStar = " "$T/generated-sources/r"); do
  grep -q "ColorStateListItem_android_lStar" "$r" ||
    sed -i 's/^\(\s*\)public static int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static int ColorStateListItem_android_lStar = \2;/' "$r"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android.sh: $(echo "$pkgs" | tr ':' '\n' | wc -l) extra R packages, ${#res_args[@]} res args"

# 4. the selection
python3 - "$BASE" "$T/selected" <<'PY'
import fnmatch, os, re, shutil, sys
base, out = sys.argv[1], sys.argv[2]
pom = open(os.path.join(base, "pom.xml"), encoding="utf-8").read()
block = re.search(r"BEGIN-EXCLUDED\n(.*?)\n\s*END-EXCLUDED", pom, re.S).group(1)
pats = [l.strip() for l in block.splitlines() if l.strip()]
plain = set(p for p in pats if not any(c in p for c in "*?["))
globs = [p for p in pats if p not in plain]
shutil.rmtree(out, ignore_errors=True)
n = 0
for root in ("src/main/java", "stubs"):
    top = os.path.join(base, root)
    for d, _, files in os.walk(top):
        for f in files:
            if not f.endswith((".java", ".kt")):
                continue
            rel = os.path.relpath(os.path.join(d, f), top)
            if rel in plain or any(fnmatch.fnmatch(rel, g) or fnmatch.fnmatch("x/" + rel, g) for g in globs):
                continue
            dst = os.path.join(out, root.replace("/", "_"), rel)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            os.symlink(os.path.join(top, rel), dst)
            n += 1
print(f"android.sh: {n} selected source files")
PY
