#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml, exec-maven-plugin), from the project's folder.
# 1. Puts the classes of the AARs that maven-dependency-plugin copied into target/aar/<scope>/ onto the
#    class paths: compile and runtime AARs into target/classes, test AARs into target/test-classes.
# 2. Makes R (target/generated-sources/r) and target/resources.ap_ with Debian's aapt from src/main/res
#    and the AARs' res, with each library's R in its own package, and Robolectric's test_config.properties.
#    Makes the self-signed certificate of the server stand-in (stubs/server), which the tests trust.
# 3. Copies the sources of src/main/java that are in the build into target/generated-sources/app: all but
#    the files that README.md lists under "Out of the build". With "true" as first argument, all of them.
set -euo pipefail
whole=${1:-false}
t=target
x=$t/aar-x
rm -rf "$x" "$t/generated-sources/r" "$t/generated-sources/app"
mkdir -p "$x" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/generated-sources/app" "$t/r-txt"

res_args=()
packages=()
for scope in compile runtime provided test; do
    [ -d "$t/aar/$scope" ] || continue
    out=$t/classes
    [ "$scope" = test ] && out=$t/test-classes
    for aar in "$t/aar/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        d=$x/$name
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' 'module-info.class' >/dev/null 2>&1
        done
        [ "$scope" = test ] && continue
        if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            # aapt v1 reads neither format= on android: attrs in styleables, <id name=…/>, nor forward @id/ references
            find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
                -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
                -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' \
                -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
            find "$d/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
            res_args+=(-S "$d/res")
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
            [ -n "$pkg" ] && packages+=("$pkg")
        fi
    done
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" --output-text-symbols "$t/r-txt" \
    ${extra:+--extra-packages "$extra"} \
    -S src/main/res "${res_args[@]}" "${assets[@]}"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.mt.app.spaces
EOF

# the stand-in's certificate also names the site's hosts (Const.SPACES), which the tests' hosts file points at it
keytool -list -v -keystore "$t/stub-server.jks" -storepass changeit 2>/dev/null | grep -q mirror-a.example || {
    rm -f "$t/stub-server.jks"
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost,dns:primary.example,dns:mirror-a.example,dns:mirror-b.example,ip:127.0.0.1 \
        -keystore "$t/stub-server.jks" -storepass changeit -keypass changeit -storetype JKS 2>/dev/null
}
# the test JVM's names (jdk.net.hosts.file): localhost until the stand-in adds the site's hosts (StubHost)
[ -f "$t/stub-hosts" ] || printf '127.0.0.1 localhost\n' > "$t/stub-hosts"

cp -r src/main/java/. "$t/generated-sources/app/"
if [ "$whole" != true ]; then
    sed -n 's/^- `src\/main\/java\/\([^`]*\)`.*/\1/p' README.md | while read -r f; do
        rm -f "$t/generated-sources/app/$f"
    done
fi
