#!/usr/bin/env bash
# Serves the ConverterWS shares on loopback with Samba from Debian: SMB1 for jcifs 1.3.17, port
# 4450, user datex (password datex). Share "files" holds the folders in/ and out/, share "logs"
# the log files. Installs Samba when missing; does nothing when it already runs.
set -euo pipefail
DIR=${DATEX_SAMBA_DIR:-/tmp/datex-samba}
if ! command -v smbd >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq samba >/dev/null
fi
if [ -f "$DIR/run/smbd.pid" ] && kill -0 "$(cat "$DIR/run/smbd.pid")" 2>/dev/null; then
    exit 0
fi
mkdir -p "$DIR"/files/in "$DIR"/files/out "$DIR"/logs "$DIR"/private "$DIR"/lock "$DIR"/state "$DIR"/cache "$DIR"/run "$DIR"/log
chmod 777 "$DIR"/files "$DIR"/files/in "$DIR"/files/out "$DIR"/logs
cat > "$DIR/smb.conf" <<CONF
[global]
    server role = standalone server
    server min protocol = NT1
    ntlm auth = yes
    smb ports = 4450
    interfaces = lo
    bind interfaces only = yes
    disable netbios = yes
    map to guest = never
    private dir = $DIR/private
    lock directory = $DIR/lock
    state directory = $DIR/state
    cache directory = $DIR/cache
    pid directory = $DIR/run
    log file = $DIR/log/smbd.log
[files]
    path = $DIR/files
    read only = no
    create mask = 0666
    directory mask = 0777
[logs]
    path = $DIR/logs
    read only = no
    create mask = 0666
CONF
id datex >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin datex
printf 'datex\ndatex\n' | smbpasswd -c "$DIR/smb.conf" -s -a datex >/dev/null
smbd -D -s "$DIR/smb.conf"
for _ in $(seq 1 50); do
    if (exec 3<>/dev/tcp/127.0.0.1/4450) 2>/dev/null; then
        echo "Samba serves smb://127.0.0.1:4450/files/ and smb://127.0.0.1:4450/logs/ from $DIR"
        exit 0
    fi
    sleep 0.2
done
echo "Samba did not start, see $DIR/log" >&2
exit 1
