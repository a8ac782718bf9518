#!/usr/bin/env bash
# Stand-in for the SDK's API servers (not rebuilt): build helper that the pom runs in process-test-classes.
#   prepare.sh <ip>       into target/stubs/<ip>: compile the stand-in, make its key pair (once), write the hosts file
#   prepare.sh <ip> wait  wait until the stand-in accepts on <ip>:443 (20 s at most)
set -eu
cd "$(dirname "$0")/.."
ip=${1:-127.0.0.1}
out=target/stubs/$ip
hosts="m.sdk-api.example m.operate-api.example m.api.example m.sdkapi.example"
if [ "${2:-}" = wait ]; then
  for _ in $(seq 100); do
    (exec 3<>"/dev/tcp/$ip/443") 2>/dev/null && exit 0
    sleep 0.2
  done
  echo "stand-in did not start on $ip:443" >&2
  exit 1
fi
mkdir -p $out/classes
javac -nowarn -d $out/classes stubs/src/stubs/*.java
if [ ! -f $out/stub.p12 ]; then
  san=$(printf 'dns:%s,' $hosts)ip:127.0.0.1
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=m.sdk-api.example \
    -ext "SAN=$san" -storetype PKCS12 -keystore $out/stub.p12 -storepass stubpass -keypass stubpass 2>/dev/null
fi
for h in $hosts; do echo "$ip $h"; done > $out/hosts
