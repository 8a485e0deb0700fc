#!/bin/sh
# Monta as bibliotecas e os recursos: as classes de cada AAR/jar vão para target/classes,
# o aapt do Debian junta os recursos do app, do Capacitor e das AARs, escreve o R.java
# das bibliotecas em target/r e o APK de recursos que o Robolectric carrega.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
alvo=target
mkdir -p $alvo/classes $alvo/r
res="-S src/main/res -S $cap/res"
pacotes=com.getcapacitor.android
for lib in $alvo/libs/*; do
    case $lib in
        *.jar) python3 -m zipfile -e $lib $alvo/classes ;;
        *.aar)
            dir=${lib%.aar}
            rm -rf $dir
            python3 -m zipfile -e $lib $dir
            python3 -m zipfile -e $dir/classes.jar $alvo/classes
            if [ -d $dir/res ]; then
                # o aapt do Debian é mais antigo: outra forma de <id>, e sem android:lStar
                find $dir/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
                res="$res -S $dir/res"
                pacotes=$pacotes:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
            fi ;;
    esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
    -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $alvo/r --custom-package com.getcapacitor.android --extra-packages $pacotes \
    -F $alvo/recursos.apk
