#!/bin/bash
# Local hosts for SFTP and WebDAV bases (job D10), no stubs: Debian's OpenSSH sshd and Apache with
# mod_dav over HTTPS, both listening on 127.0.0.1 only. Everything they use (test user's keys,
# host key, a local CA and the server certificate it signs, a Java truststore holding the JDK's
# roots plus that CA, configs, logs, the DAV folder) lives under $KIPASS_REMOTE_DIR
# (default /tmp/kipass-remote) and is kept between runs, so a host key stays the same.
#   start  installs openssh-server and apache2 if missing, creates what is missing, starts both and
#          prints `export` lines (ports, users, passwords, key, truststore): eval "$(… start)"
#   stop   stops both servers.
#   rekey  a new host key and a new server key and certificate (same CA), then a restart: a base
#          opened before now meets a changed host key and a changed certificate.
# The SFTP user `kipass-test` (password and key) is a system user whose home is $DIR/sftp-home;
# WebDAV serves $DIR/dav at https://127.0.0.1:$KIPASS_WEBDAV_PORT/dav/ to `kipass` (basic auth).
set -euo pipefail
DIR=${KIPASS_REMOTE_DIR:-/tmp/kipass-remote}
SFTP_PORT=${KIPASS_SFTP_PORT:-2222}
DAV_PORT=${KIPASS_WEBDAV_PORT:-8443}
SFTP_USER=kipass-test
SFTP_PASSWORD=kipass-sftp-pw
DAV_USER=kipass
DAV_PASSWORD=kipass-dav-pw
MODS=/usr/lib/apache2/modules

install_missing() {
    local need=()
    [ -x /usr/sbin/sshd ] || need+=(openssh-server)
    [ -x /usr/sbin/apache2 ] && command -v htpasswd >/dev/null || need+=(apache2 apache2-utils)
    command -v openssl >/dev/null || need+=(openssl)
    if [ ${#need[@]} -gt 0 ]; then
        apt-get update -q >&2
        DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}" >&2
    fi
}

server_cert() {
    openssl req -newkey rsa:2048 -nodes -keyout "$DIR/server.key" -out "$DIR/server.csr" -subj "/CN=127.0.0.1" 2>/dev/null
    openssl x509 -req -in "$DIR/server.csr" -CA "$DIR/ca.crt" -CAkey "$DIR/ca.key" -CAcreateserial -days 825 \
        -out "$DIR/server.crt" -extfile <(printf 'subjectAltName=IP:127.0.0.1,DNS:localhost\nextendedKeyUsage=serverAuth\nbasicConstraints=CA:FALSE\n') 2>/dev/null
}

setup() {
    mkdir -p "$DIR" "$DIR/dav" "$DIR/davlock"
    chmod 755 "$DIR"
    # SFTP: the test user, its key (PEM, as the program reads it) and the server's host key.
    id "$SFTP_USER" >/dev/null 2>&1 || useradd -m -d "$DIR/sftp-home" -s /bin/sh "$SFTP_USER"
    echo "$SFTP_USER:$SFTP_PASSWORD" | chpasswd
    [ -f "$DIR/client_key" ] || ssh-keygen -q -t rsa -b 3072 -m PEM -N "" -C "$SFTP_USER" -f "$DIR/client_key"
    cp "$DIR/client_key.pub" "$DIR/authorized_keys"
    [ -f "$DIR/ssh_host_ed25519_key" ] || ssh-keygen -q -t ed25519 -N "" -f "$DIR/ssh_host_ed25519_key"
    cat > "$DIR/sshd_config" <<EOF
Port $SFTP_PORT
ListenAddress 127.0.0.1
HostKey $DIR/ssh_host_ed25519_key
PidFile $DIR/sshd.pid
AuthorizedKeysFile $DIR/authorized_keys
StrictModes no
PubkeyAuthentication yes
PasswordAuthentication yes
KbdInteractiveAuthentication no
UsePAM yes
AllowUsers $SFTP_USER
Subsystem sftp internal-sftp
EOF
    # WebDAV: a local CA, a certificate for 127.0.0.1 it signs, and a truststore for the JVM.
    if [ ! -f "$DIR/ca.crt" ]; then
        openssl req -x509 -newkey rsa:2048 -nodes -keyout "$DIR/ca.key" -out "$DIR/ca.crt" -days 3650 \
            -subj "/CN=Kipass test CA" -addext basicConstraints=critical,CA:TRUE -addext keyUsage=critical,keyCertSign,cRLSign 2>/dev/null
        rm -f "$DIR/truststore.p12" "$DIR/server.crt"
    fi
    [ -f "$DIR/server.crt" ] || server_cert
    if [ ! -f "$DIR/truststore.p12" ]; then
        local cacerts
        cacerts=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts
        keytool -importkeystore -noprompt -srckeystore "$cacerts" -srcstorepass changeit \
            -destkeystore "$DIR/truststore.p12" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1
        keytool -importcert -noprompt -alias kipass-test-ca -file "$DIR/ca.crt" \
            -keystore "$DIR/truststore.p12" -storepass changeit >/dev/null
    fi
    htpasswd -bcB "$DIR/htpasswd" "$DAV_USER" "$DAV_PASSWORD" 2>/dev/null
    chown www-data:www-data "$DIR/dav" "$DIR/davlock"
    cat > "$DIR/apache2.conf" <<EOF
ServerRoot $DIR
ServerName 127.0.0.1
Listen 127.0.0.1:$DAV_PORT
PidFile $DIR/apache2.pid
DefaultRuntimeDir $DIR
Mutex file:$DIR
ErrorLog $DIR/apache2-error.log
LogLevel warn
User www-data
Group www-data
LoadModule mpm_event_module $MODS/mod_mpm_event.so
LoadModule authz_core_module $MODS/mod_authz_core.so
LoadModule authz_user_module $MODS/mod_authz_user.so
LoadModule authn_core_module $MODS/mod_authn_core.so
LoadModule authn_file_module $MODS/mod_authn_file.so
LoadModule auth_basic_module $MODS/mod_auth_basic.so
LoadModule alias_module $MODS/mod_alias.so
LoadModule socache_shmcb_module $MODS/mod_socache_shmcb.so
LoadModule ssl_module $MODS/mod_ssl.so
LoadModule dav_module $MODS/mod_dav.so
LoadModule dav_fs_module $MODS/mod_dav_fs.so
SSLEngine on
SSLCertificateFile $DIR/server.crt
SSLCertificateKeyFile $DIR/server.key
SSLSessionCache shmcb:$DIR/ssl_scache(512000)
DavLockDB $DIR/davlock/DavLock
Alias /dav $DIR/dav
<Directory $DIR/dav>
    Dav On
    AuthType Basic
    AuthName "kipass test"
    AuthUserFile $DIR/htpasswd
    Require valid-user
</Directory>
EOF
}

stop() {
    for p in sshd apache2; do
        if [ -f "$DIR/$p.pid" ]; then
            kill "$(cat "$DIR/$p.pid")" 2>/dev/null || true
            rm -f "$DIR/$p.pid"
        fi
    done
    sleep 1
}

start() {
    install_missing
    setup
    stop
    mkdir -p /run/sshd
    /usr/sbin/sshd -f "$DIR/sshd_config" -E "$DIR/sshd.log"
    /usr/sbin/apache2 -f "$DIR/apache2.conf" -k start
    for i in $(seq 50); do
        [ -f "$DIR/apache2.pid" ] && [ -f "$DIR/sshd.pid" ] && break
        sleep 0.1
    done
    echo "sshd on 127.0.0.1:$SFTP_PORT, host key $(ssh-keygen -lf "$DIR/ssh_host_ed25519_key.pub" | cut -d' ' -f2)" >&2
    echo "WebDAV on https://127.0.0.1:$DAV_PORT/dav/ (certificate from $DIR/ca.crt)" >&2
    cat <<EOF
export KIPASS_SFTP_PORT=$SFTP_PORT
export KIPASS_SFTP_USER=$SFTP_USER
export KIPASS_SFTP_PASSWORD=$SFTP_PASSWORD
export KIPASS_SFTP_KEY=$DIR/client_key
export KIPASS_SFTP_HOME=$DIR/sftp-home
export KIPASS_WEBDAV_PORT=$DAV_PORT
export KIPASS_WEBDAV_URL=https://127.0.0.1:$DAV_PORT/dav/
export KIPASS_WEBDAV_USER=$DAV_USER
export KIPASS_WEBDAV_PASSWORD=$DAV_PASSWORD
export KIPASS_TRUSTSTORE=$DIR/truststore.p12
EOF
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    rekey)
        stop
        rm -f "$DIR/ssh_host_ed25519_key" "$DIR/ssh_host_ed25519_key.pub" "$DIR/server.crt"
        start ;;
    *) echo "usage: $0 start|stop|rekey" >&2; exit 2 ;;
esac
