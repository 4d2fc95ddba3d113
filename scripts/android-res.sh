#!/usr/bin/env bash
# The Android part of the Maven build (no Android Gradle plugin here), run at generate-sources:
# unpacks the AARs that Maven copied to target/aars (classes onto the class path, res/ for aapt),
# compiles src/main/res with Debian's aapt into target/resources.ap_ and the R classes of the
# libraries and of the Kakao stand-in (its layouts in stubs/kakao/res), pins the ids of the committed
# R.java (res/values/public.xml, made here) and drops the app R that aapt writes, and tells Robolectric
# where the manifest and resources are.
# Usage: android-res.sh <framework-res.apk>
set -euo pipefail
FRAMEWORK=$1
cd "$(dirname "$0")/.."
ROOT=$(pwd)
T=$ROOT/target
rm -rf "$T/aar" "$T/res-app" "$T/res-ids" "$T/generated-sources/aapt"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar" "$T/res-ids/values" "$T/generated-sources/aapt"

unpack_classes() { # aar dir, classes dir
  [ -f "$1/classes.jar" ] && unzip -qqo "$1/classes.jar" -d "$2"
  for j in "$1"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$2"; done
  return 0
}

packages=()
resdirs=()
for aar in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  unpack_classes "$d" "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt (v1) reads what aapt2 wrote only after these rewrites
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
      s/<id name=/<item type="id" name=/g;
      s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g;
      s/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="$1"/g;' {} +
    resdirs+=(-S "$d/res")
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for aar in "$T"/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  d=$T/aar/test-$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  unpack_classes "$d" "$T/test-classes"
done

# The app's res/, with public.xml pinning the ids of R.java for the resources that res/ holds
cp -r src/main/res "$T/res-app"
perl -e '
  my ($rjava, $res) = @ARGV;
  my %have;
  for my $f (glob("$res/*/*")) {
    my ($dir, $name) = $f =~ m{/([^/]+)/([^/]+)$};
    my $type = (split /-/, $dir)[0];
    open my $h, "<", $f or next; local $/; my $x = <$h>; close $h;
    $have{"id/$_"} = 1 for $x =~ /\@\+id\/([A-Za-z0-9_]+)/g;
    if ($type eq "values") {
      while ($x =~ /<(string|color|style|dimen|bool|integer|array|string-array|item type="id")\s+name="([^"]+)"/g) {
        my ($t, $n) = ($1, $2);
        $t = "id" if $t =~ /^item/;
        $t = "array" if $t =~ /array$/;
        $n =~ s/\./_/g;
        $have{"$t/$n"} = $2;
      }
    } else {
      (my $n = $name) =~ s/\..*$//;
      $have{"$type/$n"} = $n;
    }
  }
  open my $r, "<", $rjava or die; my $type;
  print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n";
  while (<$r>) {
    $type = $1 if /static final class (\w+)/;
    next unless /public static int (\w+) = (\d+);/;
    my ($n, $id) = ($1, $2);
    next unless $have{"$type/$n"};
    my $real = $have{"$type/$n"} eq "1" ? $n : $have{"$type/$n"};
    printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $type, $real, $id;
  }
  print "</resources>\n";
' src/main/java/com/elraren/classcallparent/R.java "$T/res-app" > "$T/res-app/values/public.xml"

# Every id name that any layout names, declared once, so that forward references resolve
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$T/res-app" "$T"/aar/*/res 2>/dev/null | sed -E 's/@\+?id\///' | sort -u |
    sed -E 's/.*/    <item type="id" name="&"\/>/'
  echo '</resources>'
} > "$T/res-ids/values/ids.xml"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S "$T/res-app" -S "$T/res-ids" -S stubs/kakao/res "${resdirs[@]}" \
  -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${packages[*]}"):com.kakao.sdk.friend.core" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
# The app's R is the committed one
rm -f "$T/generated-sources/aapt/com/elraren/classcallparent/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.elraren.classcallparent
CONF
