#!/usr/bin/env bash
# Makes the site stand-in's TLS certificate (target/stub-tls/server.p12) and the trust store that
# runs and tests use for it (target/stub-tls/trust.p12), once. Run by the build.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stub-tls
[[ -f $dir/trust.p12 ]] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/server.cer"
hosts=$(awk '!/^#/ && NF > 1 { printf "%sdns:%s", sep, $2; sep = "," }' stubs/hosts)
keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname CN=site.example \
    -ext "SAN=$hosts" -keystore "$dir/server.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias site -keystore "$dir/server.p12" -storepass changeit \
    -file "$dir/server.cer"
keytool -importcert -noprompt -alias site -file "$dir/server.cer" -keystore "$dir/trust.p12" \
    -storetype PKCS12 -storepass changeit
