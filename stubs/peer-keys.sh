#!/bin/sh
# A peer for a try on this machine (the program makes no keys of its own):
#   stubs/peer-keys.sh <folder> <email> <password> <external port> <internal port> [<port in certificate>]
# With the directory stand-in up (port $DIRECTORY_PORT, default 8443; its key and mail in $TRY,
# default target: directory.jks, mail/), it creates the account at the directory (methods 0, 10),
# then makes $TRY/ca.jks (a CA, once), $TRY/trust.jks (the CA and the directory's certificate),
# <folder>/peer.jks (the peer's key signed by the CA, its subject as Peer.parseCertificate reads
# it: address 127.0.0.1, port, internal location, account, services, bandwidth, label) and
# <folder>/user.properties (ports, directory, peer id).  A certificate port other than the
# external port makes the peer unreachable directly, as behind a NAT (spin.defineIP=0.0.0.0:
# no external address, so it looks for a relay).
set -e
F=$1; EMAIL=$2; PASS=$3; EXT=$4; INT=$5; CPORT=${6:-$4}
T=${TRY:-target}; DP=${DIRECTORY_PORT:-8443}
K="keytool -storepass changeit -keypass changeit"
post() { curl -sk -D - -o /dev/null -H "method: $1" --data "$2" https://localhost:$DP/servlet/DirectoryServiceServlet | grep -i '^SpinDirectoryResult'; }
post 0 "email=$EMAIL"
KEY=$(sed -n 's/.*activation key is: \([A-Z0-9]*\).*/\1/p' "$(ls -d "$T/mail/"*" $EMAIL" | tail -1)/mail.txt")
post 10 "email=$EMAIL&password=$PASS&key=$KEY"
ID=$(od -An -N16 -tx1 /dev/urandom | tr -d ' \n')
mkdir -p "$F"
if [ ! -f "$T/ca.jks" ]; then
  $K -genkeypair -keystore "$T/ca.jks" -alias ca -keyalg RSA -dname CN=SpinTryCA -ext bc:c -validity 30
  $K -exportcert -keystore "$T/ca.jks" -alias ca -file "$T/ca.crt"
  $K -importcert -noprompt -storetype JKS -keystore "$T/trust.jks" -alias ca -file "$T/ca.crt"
  $K -exportcert -keystore "$T/directory.jks" -alias directory -file "$T/directory.crt"
  $K -importcert -noprompt -keystore "$T/trust.jks" -alias directory -file "$T/directory.crt"
fi
$K -genkeypair -keystore "$F/peer.jks" -alias peer -keyalg RSA -validity 30 -dname \
  "CN=127.0.0.1, OU=SPIN:PEERID[$ID]&PORT[$CPORT]&ILOCATION[127.0.0.1%$INT]&ACCOUNTID[$KEY]&SERVICES[]&BANDWIDTH[1]&PEERLABEL[$EMAIL], EMAILADDRESS=$EMAIL"
$K -certreq -keystore "$F/peer.jks" -alias peer | $K -gencert -keystore "$T/ca.jks" -alias ca -validity 30 > "$F/peer.crt"
$K -importcert -noprompt -keystore "$F/peer.jks" -alias ca -file "$T/ca.crt"
$K -importcert -keystore "$F/peer.jks" -alias peer -file "$F/peer.crt"
printf 'spin.directory=localhost:%s\nspin.port.external=%s\nspin.port.internal=%s\nspin.peer.id=%s\nspin.peer.label=%s\n' \
  "$DP" "$EXT" "$INT" "$ID" "$EMAIL" > "$F/user.properties"
[ "$CPORT" = "$EXT" ] || echo "spin.defineIP=0.0.0.0" >> "$F/user.properties"
echo "peer $ID, account $KEY, in $F"
