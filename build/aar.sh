#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources).
# Maven cannot put AARs on a class path, and there is no Android Gradle plugin here, so this:
#  1. unpacks every AAR the app uses: its classes.jar and libs/*.jar into target/classes
#     (test-only AARs into target/test-classes), its res/ into target/aar-res/<name>;
#  2. runs Debian's aapt on src/main/res plus the AARs' res (in Maven's order) against
#     framework-res.apk: R.java of the app, the compiled resources (resources.ap_), R.txt;
#  3. writes the R class of every library package from its AAR's R.txt, with aapt's final values;
#  4. writes com/android/tools/test_config.properties, which Robolectric reads.
# Arguments: <target dir> <file listing the app's AARs> <file listing all test AARs>
set -euo pipefail
target=$1; main_list=$2; test_list=$3
base=$(cd "$(dirname "$0")/.." && pwd)
stamp=$target/aar.stamp
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk

if [ -f "$stamp" ] && [ -z "$(find "$base/pom.xml" "$base/src/main/AndroidManifest.xml" "$base/src/main/res" "$0" -newer "$stamp" -print -quit)" ]; then
  exit 0
fi
[ -f "$framework" ] || { echo "aar.sh: $framework missing (apt-get install aapt android-framework-res)" >&2; exit 1; }

rm -rf "$target/aar" "$target/aar-res" "$gen"
mkdir -p "$target/aar" "$target/aar-res" "$gen" "$target/classes" "$target/test-classes"

split() { tr ':' '\n' < "$1" | sed '/^$/d'; }
main_aars=$(split "$main_list")
test_only=$(comm -13 <(echo "$main_aars" | sort) <(split "$test_list" | sort))

res_args=()
lib_dirs=()
unpack() { # aar, classes dir
  local aar=$1 out=$2 name dir jar
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ] # 11: no META-INF
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 10 does not know some newer syntax of these AARs: rewrite it on the copy.
    cp -r "$dir/res" "$target/aar-res/$name"
    find "$target/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
    find "$target/aar-res/$name" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$target/aar-res/$name")
  fi
  [ -f "$dir/R.txt" ] && lib_dirs+=("$dir")
  return 0
}
for aar in $main_aars; do unpack "$aar" "$target/classes"; done
for aar in $test_only; do unpack "$aar" "$target/test-classes"; done

mkdir -p "$target/r-txt"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -J "$gen" --output-text-symbols "$target/r-txt" -F "$target/resources.ap_" \
  -S "$base/src/main/res" "${res_args[@]}"

# One R class per library package, holding the symbols of its R.txt that the final table has.
final=$target/r-txt/R.txt
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
for dir in "${lib_dirs[@]}"; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] || continue
  out=$gen/${pkg//.//}
  [ -f "$out/R.java" ] && continue
  mkdir -p "$out"
  awk -v pkg="$pkg" '
    FNR == NR { key = $2 " " $3; if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); arr[key] = v } else val[key] = $4; next }
    { key = $2 " " $3
      if ($1 == "int[]") { if (key in arr) { s = arr[key]; gsub(/\{/, "{ ", s); body[$2] = body[$2] "    public static final int[] " $3 " = " s ";\n" } }
      else if (key in val) body[$2] = body[$2] "    public static final int " $3 " = " val[key] ";\n"
      if (!($2 in seen)) { seen[$2] = 1; order[++n] = $2 } }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (i = 1; i <= n; i++) { t = order[i]; print "  public static final class " t " {\n" body[t] "  }" }
      print "}"
    }' "$final" "$dir/R.txt" > "$out/R.java"
done

props=$target/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$props")"
cat > "$props" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_pkg
EOF
touch "$stamp"
