#!/usr/bin/env bash
# Builds the MIDlet, starts the portal stand-in on port 8080 and the browser in MicroEmulator:
# in its window, or with --headless in its headless mode.
set -e
cd "$(dirname "$0")"
mvn -B -q -f stubs/pom.xml install
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/run.classpath
java -cp stubs/target/jaldeno-stubs.jar portal.PortalServer 8080 stubs/portal &
portal=$!
trap 'kill $portal' EXIT
main=org.microemu.app.Main
headless=
if [ "$1" = --headless ]; then
    main=org.microemu.app.Headless
    headless=-Djava.awt.headless=true
fi
java $headless -cp "stubs/target/jaldeno-stubs.jar:$(cat target/run.classpath)" \
    -Dmicroedition.pim.version=1.0 -Dmicroedition.media.version=1.1 \
    -Dvideo.snapshot.encodings=encoding=jpeg -Djaldeno.contacts=target/contacts.vcf \
    -Djaldeno.sms=target/sms.txt -Djaldeno.cbs=target/cbs.txt \
    $main --rms memory target/jaldeno.jad
