#!/usr/bin/env bash
# Chiamato da Maven (generate-sources) con la java.home del build: mette le classi di ogni AAR in
# target/classes e fa con aapt la tabella delle risorse (target/resources.ap_) e le classi R delle librerie.
set -euo pipefail
cd "$(dirname "$0")"
jar="$1/bin/jar"
radice=$PWD/target
rm -rf "$radice/aar-estratte" "$radice/generated-sources/aapt"
mkdir -p "$radice/classes" "$radice/aar-estratte" "$radice/generated-sources/aapt"
risorse=()
pacchetti=()
for aar in "$radice"/aars/*/*.aar; do
    cartella="$radice/aar-estratte/$(basename "$aar" .aar)"
    mkdir -p "$cartella"
    (cd "$cartella" && "$jar" xf "$aar")
    for archivio in "$cartella"/classes.jar "$cartella"/libs/*.jar; do
        if [ -f "$archivio" ]; then (cd "$radice/classes" && "$jar" xf "$archivio"); fi
    done
    if [ -d "$cartella/res" ]; then
        # aapt v1 legge le risorse fino alle API 29: via android:lStar, e <id> diventa <item type="id">.
        find "$cartella/res" -path '*/values*' -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
        risorse+=(-S "$cartella/res")
    fi
    pacchetti+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$cartella/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pacchetti[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${risorse[@]}" -A src/main/assets \
    -J "$radice/generated-sources/aapt" --extra-packages "$extra" --non-constant-id -F "$radice/resources.ap_"
# La R dell'app resta quella scritta a mano in src/main/java, con gli stessi id (res/values/public.xml).
rm "$radice/generated-sources/aapt/it/dortalin/browser/R.java"
