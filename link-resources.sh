#!/usr/bin/env bash
# Run by the Maven build (generate-sources): puts the AARs that Maven copied to target/aar on the class
# path, links their res/ with src/main/res through aapt into target/res.apk, compiles the library R
# classes, and tells Robolectric where the manifest and the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf lib r && mkdir -p lib r classes test-classes/com/android/tools
res=() pkgs=()
for aar in aar/*.aar; do
    lib=lib/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$lib"
    case $lib in
        lib/monitor-*|lib/espresso-*) unzip -qo "$lib/classes.jar" -d test-classes ;;
        *) unzip -qo "$lib/classes.jar" -d classes ;;
    esac
    [ -d "$lib/res" ] || continue
    # Debian's aapt 1 does not know <id name=".."/>.
    find "$lib/res" -name "*.xml" -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$lib/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I framework-res -F res.apk -J r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R.java is hand-written.
rm r/com/zentavo/textlot/R.java
javac -nowarn -d classes $(find r -name R.java)
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/res.apk
android_custom_package=com.zentavo.textlot
END
