#!/usr/bin/env bash
# Unpacks the libraries' AARs (copied to target/aars by the build) and compiles the app's and the
# libraries' resources with Debian's aapt. Their classes go into target/classes, their R classes
# into target/generated-sources/aapt, the resource table into target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
out=target
rm -rf "$out/aar" "$out/generated-sources/aapt"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes" "$out/generated-sources/aapt"
res=()
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/$name"
    unzip -qo "$aar" -d "$dir"
    # Robolectric brings androidx.test's AARs; they belong to the tests only.
    classes="$out/classes"
    [[ $name == monitor-* || $name == espresso-* ]] && classes="$out/test-classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [[ -f $jar ]] && unzip -qo "$jar" -d "$classes"
    done
    if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
        # aapt v1 reads neither the short <id/> tag nor android:lStar (API 31): the tag is
        # rewritten, and lStar stands in as a framework float attribute, renamed back in R below.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#android:lStar#android:lineSpacingMultiplier#g' {} +
        res+=(-S "$dir/res")
    fi
done
packages=androidx.core:androidx.customview.poolingcontainer:androidx.fragment:androidx.lifecycle.runtime
packages+=:androidx.lifecycle.viewmodel:androidx.media:androidx.media3.exoplayer:androidx.media3.session
packages+=:androidx.media3.ui:androidx.recyclerview:androidx.savedstate:androidx.startup:com.bumptech.glide
packages+=:com.google.android.gms.base:com.google.android.gms.common
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$packages" -J "$out/generated-sources/aapt" -F "$out/resources.ap_"
# The app compiles its own R.java; the libraries' R classes are compiled from here.
rm -f "$out/generated-sources/aapt/mv/salafi/app/R.java"
find "$out/generated-sources/aapt" -name R.java -exec sed -i \
    's/_android_lineSpacingMultiplier\b/_android_lStar/g' {} +
