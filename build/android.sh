#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class path (target/classes, test ones in
# target/test-classes) and compiles the app's and the libraries' resources with Debian's aapt:
# R.java for every package into target/generated-sources/r, the resource apk that Robolectric
# reads into target/resources.ap_.
set -eu
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/resources.ap_ $T/aar/x $T/generated-sources/r $T/lstar
mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/r $T/lstar/res/values

res_args=() packages=()
for scope in main test; do
    dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
    for aar in $T/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        x=$T/aar/x/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$x"
        for jar in "$x"/classes.jar "$x"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d $dest
        done
        if [ $scope = main ] && [ -s "$x/R.txt" ] && [ -d "$x/res" ]; then
            # aapt v1 reads <item type="id" name="x"/>, not the newer <id name="x"/>
            find "$x/res" -name '*.xml' -path '*values*' -exec \
                sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            res_args+=(-S "$x/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

# The API 29 framework lacks android:lStar (API 31), which androidx core uses: a one-attribute
# "android" package with its real id fills it in.
cat > $T/lstar/AndroidManifest.xml <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > $T/lstar/res/values/lstar.xml <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar/lstar.apk

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I $FRAMEWORK -I $T/lstar/lstar.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $T/generated-sources/r -F $T/resources.ap_ 2>&1 | grep -v -e 'entry count inconsistent' -e 'beyond type entryCount' || true
[ -s $T/resources.ap_ ] && [ -f $T/generated-sources/r/org/za/sullivan/tmvelm327/R.java ]
