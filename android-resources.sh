#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path, links the app's and the
# AARs' resources with Debian's aapt into target/resources.ap_ (read by Robolectric) and compiles the
# library R classes. The app's R is the hand-written R.java; res/values/public.xml keeps its ids.
set -eu
cd target
rm -rf aar-x gen
mkdir -p classes gen aar-x
res=()
packages=()
for aar in aar/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# aapt 1 reads neither <id name="x"/> nor android:lStar (newer than its framework).
find aar-x -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S ../src/main/res "${res[@]}" -J gen --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F resources.ap_
rm gen/app/teatro/tirvox/R.java
javac -nowarn -d classes $(find gen -name '*.java')
