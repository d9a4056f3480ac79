#!/bin/sh
# Starts the stand-in back end (server.py: the app's back ends under .example, for tests and tries on this
# machine) in the background. Makes target/server/{cert.pem,key.pem,truststore.p12} when missing, writes
# target/server/server.pid, waits until the port answers. Env PORT (default 443).
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
OUT=$(cd "$HERE/../.." && pwd)/target/server
PORT=${PORT:-443}
mkdir -p "$OUT"
if [ ! -f "$OUT/cert.pem" ] || [ ! -f "$OUT/key.pem" ]; then
  SAN=$(for h in $(cut -d' ' -f2- "$HERE/hosts"); do printf 'DNS:%s,' "$h"; done)IP:127.0.0.1
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=addons-api.example \
    -addext "subjectAltName=$SAN" -keyout "$OUT/key.pem" -out "$OUT/cert.pem" 2>/dev/null
  rm -f "$OUT/truststore.p12"
fi
[ -f "$OUT/truststore.p12" ] || keytool -importcert -noprompt -alias stand-in -file "$OUT/cert.pem" \
  -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
if [ -f "$OUT/server.pid" ] && kill -0 "$(cat "$OUT/server.pid")" 2>/dev/null; then exit 0; fi
PORT=$PORT CERT_DIR=$OUT nohup python3 "$HERE/server.py" >"$OUT/server.log" 2>&1 </dev/null &
echo $! >"$OUT/server.pid"
for i in $(seq 50); do
  curl -s -o /dev/null --resolve "addons-api.example:$PORT:127.0.0.1" --cacert "$OUT/cert.pem" \
    "https://addons-api.example:$PORT/5/addons/stat" && exit 0
  sleep 0.2
done
cat "$OUT/server.log" >&2
exit 1
