#!/bin/sh
# Starts or stops the cloud-drive stand-in (stubs/cloud/stub.py) for trying and testing Kipass
# offline: a self-signed certificate for the providers' host names, a truststore with it for the
# JVM, a block in /etc/hosts pointing those names at the stand-in, and the server itself.
#   stubs/cloud/start.sh start|stop|status
# Environment: CLOUD_STUB_DIR (state, certificate and files; default /tmp/kipass-cloud-stub),
# CLOUD_STUB_ADDR (listen address; default 127.0.0.1), CLOUD_STUB_ACCESS_TTL (seconds, optional),
# KIPASS_PREFS (a prefs.json to receive the stand-in's client ids, optional). Needs root (/etc/hosts,
# port 443), python3, openssl and keytool.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
state=${CLOUD_STUB_DIR:-/tmp/kipass-cloud-stub}
addr=${CLOUD_STUB_ADDR:-127.0.0.1}
hosts="www.dropbox.com api.dropboxapi.com content.dropboxapi.com account.box.com api.box.com upload.box.com
login.microsoftonline.com graph.microsoft.com"
begin="# kipass-cloud-stub begin"
end="# kipass-cloud-stub end"

drop_hosts() {
    # /etc/hosts may be a mount point: rewrite it in place instead of replacing the file.
    if grep -q "^$begin" /etc/hosts; then
        sed "/^$begin/,/^$end/d" /etc/hosts >"$state/hosts.tmp" && cat "$state/hosts.tmp" >/etc/hosts && rm -f "$state/hosts.tmp"
    fi
}

stop() {
    if [ -f "$state/stub.pid" ]; then
        pid=$(cat "$state/stub.pid")
        kill "$pid" 2>/dev/null && echo "stopped the cloud stand-in (pid $pid)" || true
        rm -f "$state/stub.pid"
    fi
    [ -d "$state" ] && drop_hosts && echo "removed the stand-in's names from /etc/hosts"
    return 0
}

start() {
    mkdir -p "$state/files"
    if [ ! -f "$state/cert.pem" ]; then
        san=$(for h in $hosts; do printf 'DNS:%s,' "$h"; done)
        openssl req -x509 -newkey rsa:2048 -nodes -days 825 -subj "/CN=kipass cloud stand-in" \
            -addext "subjectAltName=${san%,}" -addext "basicConstraints=critical,CA:FALSE" \
            -keyout "$state/key.pem" -out "$state/cert.pem" 2>/dev/null
        rm -f "$state/truststore.p12"
    fi
    if [ ! -f "$state/truststore.p12" ]; then
        keytool -importcert -noprompt -alias kipass-cloud-stub -file "$state/cert.pem" \
            -keystore "$state/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    fi
    drop_hosts
    { echo "$begin"; for h in $hosts; do echo "$addr $h"; done; echo "$end"; } >>/etc/hosts
    if [ -f "$state/stub.pid" ] && kill -0 "$(cat "$state/stub.pid")" 2>/dev/null; then
        echo "the cloud stand-in already runs (pid $(cat "$state/stub.pid"))"
    else
        nohup python3 "$here/stub.py" --state "$state" --addr "$addr" ${CLOUD_STUB_ACCESS_TTL:+--access-ttl "$CLOUD_STUB_ACCESS_TTL"} \
            >>"$state/stub.log" 2>&1 &
        echo $! >"$state/stub.pid"
        i=0
        until curl -s -o /dev/null --cacert "$state/cert.pem" https://api.box.com/ 2>/dev/null; do
            i=$((i + 1)); [ $i -lt 50 ] || { echo "the stand-in did not start, see $state/stub.log" >&2; exit 1; }
            sleep 0.2
        done
        echo "started the cloud stand-in on https://$addr:443 (pid $(cat "$state/stub.pid"), log $state/stub.log)"
    fi
    clients="$state/clients.json"
    if [ -n "${KIPASS_PREFS:-}" ]; then
        python3 - "$KIPASS_PREFS" "$clients" <<'EOF'
import json, os, sys
prefs, clients = sys.argv[1], json.load(open(sys.argv[2]))
p = json.load(open(prefs)) if os.path.isfile(prefs) else {}
for kind, who in (("dropbox", "dropbox"), ("box", "box"), ("oneDrive", "microsoft"), ("sharePoint", "microsoft")):
    p["cloudClientID_" + kind] = clients[who]["client_id"]
    if clients[who].get("client_secret"):
        p["cloudClientSecret_" + kind] = clients[who]["client_secret"]
os.makedirs(os.path.dirname(os.path.abspath(prefs)), exist_ok=True)
json.dump(p, open(prefs, "w"))
EOF
        echo "wrote the stand-in's client ids into $KIPASS_PREFS"
    fi
    cat <<EOF
host names pointed at $addr in /etc/hosts: $(echo $hosts)
files: $state/files/{dropbox,box,onedrive,sharepoint/<site>} (put a .kdbx there)
for the JVM: JAVA_OPTS="-Djavax.net.ssl.trustStore=$state/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit"
Kipass prefs (~/.kipass/prefs.json) for the registered clients ($clients):
$(python3 -c "
import json,sys
c=json.load(open('$clients'))
for kind,who in (('dropbox','dropbox'),('box','box'),('oneDrive','microsoft'),('sharePoint','microsoft')):
    print('  \"cloudClientID_%s\": \"%s\"' % (kind, c[who]['client_id']))
    if c[who].get('client_secret'): print('  \"cloudClientSecret_%s\": \"%s\"' % (kind, c[who]['client_secret']))
")
browser: $here/browser.py [--deny] [URL]   (URL from the clipboard when left out)
EOF
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    status)
        if [ -f "$state/stub.pid" ] && kill -0 "$(cat "$state/stub.pid")" 2>/dev/null; then echo "running (pid $(cat "$state/stub.pid"))"; else echo "not running"; exit 1; fi ;;
    *) echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac
