# Unpacks each AAR that Maven copied to target/aar: its classes go to target/classes, and its resources are
# linked with the app's by Debian's aapt into target/resources.ap_, with an R class for every package.
set -e
cd target
mkdir -p classes r
res= pkgs=
for aar in aar/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J r --extra-packages "${pkgs#:}" -F resources.ap_
javac -nowarn -d classes $(find r -name R.java)
