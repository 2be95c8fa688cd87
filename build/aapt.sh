#!/usr/bin/env bash
# Unzips the AARs Maven copied to target/aar-files, links the app's resources with theirs through
# Debian's aapt into R.java and target/resources/resources.ap_, and writes the test config that
# tells Robolectric where that resource file is.
set -euo pipefail
rm -rf target/aars
mkdir -p target/aars target/generated-sources/r target/resources target/test-config/com/android/tools
res=(-S src/main/res)
packages=()
for aar in target/aar-files/*.aar; do
    dir=target/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -m -J target/generated-sources/r --non-constant-id \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources/resources.ap_
echo "android_resource_apk=$PWD/target/resources/resources.ap_" \
    > target/test-config/com/android/tools/test_config.properties
