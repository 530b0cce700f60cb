#!/usr/bin/env bash
# Builds the suite if needed, starts the stand-ins beside it (the profile web site, the push service,
# the car with its ELM327 and SSM ECU) and opens one MIDlet of the suite in MicroEmulator: the one
# named as the argument (ECUTrackerMidlet, ECUTrackerLogDisplayMidlet or ProtocolTestingMidlet), the
# dashboard when none is named. All three keep their record stores in the same place. The stand-ins
# stop with it.
# Run it under a display, for example: xvfb-run ./start.sh ProtocolTestingMidlet
set -euo pipefail
cd "$(dirname "$0")"
MIDLET="com.bravotix.ecutracker.${1:-ECUTrackerMidlet}"
[ -f target/ecutracker.jad ] || mvn -B -q package -DskipTests
CP="$(cat target/host.classpath):target/ecutracker-stubs.jar"
LOGS=target/stand-ins
mkdir -p "$LOGS"
trap 'kill $(jobs -p) 2>/dev/null || true' EXIT

# the profile web site: its certificate, and a hosts file that points its name at this machine
if [ ! -f "$LOGS/site.jks" ]; then
  keytool -genkeypair -keystore "$LOGS/site.jks" -storepass changeit -keypass changeit -alias site \
    -keyalg RSA -validity 3650 -dname CN=www.fuelgauge-app.example -ext SAN=dns:www.fuelgauge-app.example
  keytool -exportcert -keystore "$LOGS/site.jks" -storepass changeit -alias site -file "$LOGS/site.cer"
  keytool -importcert -noprompt -keystore "$LOGS/trust.jks" -storepass changeit -alias site -file "$LOGS/site.cer"
fi
printf '127.0.0.1 localhost www.fuelgauge-app.example\n' > "$LOGS/hosts"
java -cp "$CP" -Dsite.keystore="$LOGS/site.jks" stubs.web.ProfileSite > "$LOGS/site.log" 2>&1 &

# the push service for recorded values: token demo-token, site URL localhost:8088/events/push
java -cp "$CP" stubs.web.PushService > "$LOGS/push.log" 2>&1 &

# the car: ELM327 on COM1 and over Bluetooth, the Subaru ECU on COM2
java -cp "$CP" -Dcar.bluetooth=true stubs.car.CarSimulator > "$LOGS/car.log" 2>&1 &
sleep 3

java -cp "$CP" \
  -Dmicroedition.commports=COM1,COM2 -Dcomm.COM1=localhost:35327 -Dcomm.COM2=localhost:35328 \
  -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost \
  -Djdk.net.hosts.file="$LOGS/hosts" -Djavax.net.ssl.trustStore="$LOGS/trust.jks" -Djavax.net.ssl.trustStorePassword=changeit \
  org.microemu.app.Main --rms file --appclasspath target/ecutracker.jar --propertiesjad target/ecutracker.jad "$MIDLET"
