#!/bin/sh
# Starts or stops the web stand-ins for trying and testing Kipass offline (stubs/web-stubs.py):
# the breach-range API (stubs/hibp), the e-mail alias API (stubs/alias) and a web site with icons
# (stubs/favsite), reached under the real host names with no change to the program: a self-signed
# certificate for those names, a Java truststore (the JDK's roots plus that certificate, plus the
# cloud stand-in's and the local WebDAV server's certificates when their scripts made them), a block in /etc/hosts pointing
# the names at the stand-ins' address, and the server (HTTPS on 443, HTTP on 80).
#   stubs/web-stubs.sh start|stop|status
# Environment: WEB_STUBS_DIR (certificate, truststore, pid, log; default /tmp/kipass-web-stubs),
# WEB_STUBS_ADDR (a loopback address; default 127.0.0.2, since the cloud stand-in holds port 443 of
# 127.0.0.1), HIBP_STUB_HASHES (the breach list; default stubs/hibp/breached.txt), ALIAS_STUB_KEYS
# (good API keys; default kipass-alias-test-key). Needs root (/etc/hosts, ports 80 and 443),
# python3, openssl, keytool and curl.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
state=${WEB_STUBS_DIR:-/tmp/kipass-web-stubs}
addr=${WEB_STUBS_ADDR:-127.0.0.2}
hosts="api.pwnedpasswords.com app.simplelogin.io favsite.test www.favsite.test linkonly.favsite.test noicon.favsite.test"
begin="# kipass-web-stubs begin"
end="# kipass-web-stubs end"

drop_hosts() {
    # /etc/hosts may be a mount point: rewrite it in place instead of replacing the file.
    if grep -q "^$begin" /etc/hosts; then
        sed "/^$begin/,/^$end/d" /etc/hosts >"$state/hosts.tmp" && cat "$state/hosts.tmp" >/etc/hosts && rm -f "$state/hosts.tmp"
    fi
}

running() { [ -f "$state/stub.pid" ] && kill -0 "$(cat "$state/stub.pid")" 2>/dev/null; }

stop() {
    if [ -f "$state/stub.pid" ]; then
        pid=$(cat "$state/stub.pid")
        kill "$pid" 2>/dev/null && echo "stopped the web stand-ins (pid $pid)" || true
        rm -f "$state/stub.pid"
    fi
    [ -d "$state" ] && drop_hosts && echo "removed the web stand-ins' names from /etc/hosts"
    return 0
}

truststore() {
    # The JDK's roots, so the JVM still trusts everything else, plus the stand-ins' certificates.
    java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
    cacerts=$java_home/lib/security/cacerts
    [ -f "$cacerts" ] || cacerts=/etc/ssl/certs/java/cacerts
    rm -f "$state/truststore.p12"
    keytool -importkeystore -noprompt -srckeystore "$cacerts" -srcstorepass changeit \
        -destkeystore "$state/truststore.p12" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1 || true
    keytool -importcert -noprompt -alias kipass-web-stubs -file "$state/cert.pem" \
        -keystore "$state/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    cloud=${CLOUD_STUB_DIR:-/tmp/kipass-cloud-stub}/cert.pem
    if [ -f "$cloud" ]; then
        keytool -importcert -noprompt -alias kipass-cloud-stub -file "$cloud" \
            -keystore "$state/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1 || true
    fi
    # The local WebDAV server's CA (stubs/remote-servers.sh), so one truststore serves every stand-in.
    remote=${KIPASS_REMOTE_DIR:-/tmp/kipass-remote}/ca.crt
    if [ -f "$remote" ]; then
        keytool -importcert -noprompt -alias kipass-test-ca -file "$remote" \
            -keystore "$state/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1 || true
    fi
}

start() {
    mkdir -p "$state"
    if [ ! -f "$state/cert.pem" ]; then
        san=$(for h in $hosts; do printf 'DNS:%s,' "$h"; done)
        openssl req -x509 -newkey rsa:2048 -nodes -days 825 -subj "/CN=kipass web stand-ins" \
            -addext "subjectAltName=${san%,}" -addext "basicConstraints=critical,CA:FALSE" \
            -keyout "$state/key.pem" -out "$state/cert.pem" 2>/dev/null
    fi
    truststore
    drop_hosts
    { echo "$begin"; for h in $hosts; do echo "$addr $h"; done; echo "$end"; } >>/etc/hosts
    if running; then
        echo "the web stand-ins already run (pid $(cat "$state/stub.pid"))"
    else
        nohup python3 "$here/web-stubs.py" --addr "$addr" --cert "$state/cert.pem" --key "$state/key.pem" \
            >>"$state/stub.log" 2>&1 &
        echo $! >"$state/stub.pid"
        i=0
        until curl -s -o /dev/null --cacert "$state/cert.pem" --resolve "api.pwnedpasswords.com:443:$addr" \
            https://api.pwnedpasswords.com/range/00000 2>/dev/null; do
            i=$((i + 1)); [ $i -lt 50 ] || { echo "the web stand-ins did not start, see $state/stub.log" >&2; exit 1; }
            sleep 0.2
        done
        echo "started the web stand-ins on https://$addr:443 and http://$addr:80 (pid $(cat "$state/stub.pid"), log $state/stub.log)"
    fi
    cat <<EOF2
host names pointed at $addr in /etc/hosts: $(echo $hosts)
breach list: ${HIBP_STUB_HASHES:-$here/hibp/breached.txt}; alias API keys: ${ALIAS_STUB_KEYS:-kipass-alias-test-key}
for the JVM: JAVA_OPTS="-Djavax.net.ssl.trustStore=$state/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit"
EOF2
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    status)
        if running; then echo "running (pid $(cat "$state/stub.pid"))"; else echo "not running"; exit 1; fi ;;
    *) echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac
