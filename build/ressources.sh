#!/usr/bin/env bash
# Ressources Android sans le plugin Android, appelé par Maven (phase generate-sources) :
# dépaquette les AAR copiés par maven-antrun dans target/aar/{main,test}, met leurs classes
# sur le class path, fait R.java et target/resources.ap_ (lu par Robolectric) avec l'aapt de
# Debian, puis la clé du serveur HTTPS de stubs/serveurs si elle manque.
set -euo pipefail
cible=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$cible/aar/x" "$cible/assets" "$cible/generated-sources/r"
mkdir -p "$cible/aar/x" "$cible/assets" "$cible/generated-sources/r" "$cible/classes" "$cible/test-classes"

sources=(-S src/main/res)
paquets=""
for portee in main test; do
	for aar in "$cible/aar/$portee"/*.aar; do
		[ -e "$aar" ] || continue
		dossier="$cible/aar/x/$(basename "$aar" .aar)"
		unzip -q -o "$aar" -d "$dossier"
		classes="$cible/classes"
		[ "$portee" = test ] && classes="$cible/test-classes"
		for jar in "$dossier/classes.jar" "$dossier"/libs/*.jar; do
			[ -e "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
		done
		[ "$portee" = test ] && continue
		paquet=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dossier/AndroidManifest.xml" | head -1)
		paquets="$paquets:$paquet"
		[ -d "$dossier/assets" ] && cp -r "$dossier/assets/." "$cible/assets/"
		if [ -d "$dossier/res" ]; then
			# aapt 1 refuse <id name="x"/> dans les valeurs
			find "$dossier/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
			if [[ "$aar" == *appcompat-v7* ]]; then
				# Ces attributs sont aussi définis par androidx appcompat, avec d'autres formats
				for attr in navigationMode displayOptions actionBarSize buttonTintMode showDividers showAsAction backgroundTintMode; do
					perl -0pi -e "s/<attr[^>]*\bname=\"$attr\"[^>\/]*>.*?<\/attr>/<attr name=\"$attr\"\/>/gs; s/<attr[^>]*\bname=\"$attr\"[^>]*\/>/<attr name=\"$attr\"\/>/g" "$dossier/res/values/values.xml"
				done
			fi
			sources+=(-S "$dossier/res")
		fi
	done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
	"${sources[@]}" -A "$cible/assets" --extra-packages "${paquets#:}" \
	-J "$cible/generated-sources/r" -F "$cible/resources.ap_"

cle="$cible/serveurs/cle.p12"
if [ ! -e "$cle" ]; then
	mkdir -p "$cible/serveurs"
	keytool -genkeypair -alias serveurs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=serveurs \
		-ext SAN=dns:api.cts-strasbourg.eu,dns:www.ctbr67.fr,dns:transit-data.example \
		-storetype PKCS12 -keystore "$cle" -storepass straslines -keypass straslines
	keytool -exportcert -alias serveurs -keystore "$cle" -storepass straslines -file "$cible/serveurs/cert.der"
	keytool -importcert -noprompt -alias serveurs -file "$cible/serveurs/cert.der" \
		-storetype PKCS12 -keystore "$cible/serveurs/confiance.p12" -storepass straslines
fi
