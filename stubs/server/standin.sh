#!/bin/sh
# Stand-in written for this project: prepares the stand-in server (TLS key/trust stores, hosts file, classes).
#   sh stubs/server/standin.sh prepare OUTDIR
# then: java -cp OUTDIR/classes standin.StandIn stubs/server/data OUTDIR/standin-keystore.p12
# and run the app's JVM with -Djdk.net.hosts.file=OUTDIR/hosts
#   -Djavax.net.ssl.trustStore=OUTDIR/standin-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
set -e
[ "$1" = prepare ] && [ -n "$2" ] || { echo "usage: sh $0 prepare OUTDIR" >&2; exit 2; }
HERE=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$2"
OUT=$(cd "$2" && pwd)
HOSTS="your-shop.myshopify.com api.dropboxapi.com content.dropboxapi.com notify.dropboxapi.com www.dropbox.com"
HOSTS="$HOSTS dl.dropboxusercontent.com api.yotpo.com imagepreview.printshop.example imagepreview.printstudio.example"
SAN="dns:localhost,ip:127.0.0.1"
for h in $HOSTS; do SAN="$SAN,dns:$h"; done
KS="$OUT/standin-keystore.p12" TS="$OUT/standin-truststore.p12"
if [ ! -s "$KS" ] || [ ! -s "$TS" ] || [ "$(cat "$OUT/standin-san.txt" 2>/dev/null)" != "$SAN" ]; then
  rm -f "$KS" "$TS" "$OUT/standin.pem" "$OUT/standin.der"
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=local stand-in" \
    -ext "SAN=$SAN" -ext "KU=digitalSignature,keyEncipherment" -ext "EKU=serverAuth" \
    -storetype PKCS12 -keystore "$KS" -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -alias standin -keystore "$KS" -storepass changeit -file "$OUT/standin.der" 2>/dev/null
  keytool -exportcert -alias standin -keystore "$KS" -storepass changeit -rfc -file "$OUT/standin.pem" 2>/dev/null
  keytool -importcert -noprompt -alias standin -file "$OUT/standin.der" -storetype PKCS12 -keystore "$TS" -storepass changeit 2>/dev/null
  echo "$SAN" > "$OUT/standin-san.txt"
fi
# The hosts file is exclusive for the JVM that reads it: only these names resolve there.
{ echo "127.0.0.1 localhost $(hostname)"; echo "127.0.0.1 $HOSTS"; } > "$OUT/hosts"
MAIN="$OUT/classes/standin/StandIn.class"
if [ ! -f "$MAIN" ] || [ -n "$(find "$HERE/standin" -name '*.java' -newer "$MAIN")" ]; then
  rm -rf "$OUT/classes"
  mkdir -p "$OUT/classes"
  javac -nowarn -d "$OUT/classes" "$HERE"/standin/*.java
fi
echo "stand-in prepared in $OUT"
