#!/usr/bin/env bash
# Installs (if missing) and starts Debian's smbd for the 059_samba tests: one share "test" on 127.0.0.1:4455,
# user smbtest / smbtest-pass, everything (config, state, share) under $SAMBA_DIR (default /tmp/samba-059).
# The machine's /etc/samba/smb.conf is not used. Stop it with: kill "$(cat "$SAMBA_DIR/run/smbd.pid")"
set -euo pipefail
DIR="${SAMBA_DIR:-/tmp/samba-059}"
PORT="${SAMBA_PORT:-4455}"
USER_NAME="${SAMBA_USER:-smbtest}"
PASSWORD="${SAMBA_PASSWORD:-smbtest-pass}"
SUDO=""
[ "$(id -u)" -eq 0 ] || SUDO="sudo"

if ! command -v smbd >/dev/null && [ ! -x /usr/sbin/smbd ]; then
    $SUDO apt-get update -q
    $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q samba
fi
if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
    echo "smbd already listens on 127.0.0.1:$PORT"
    exit 0
fi

$SUDO mkdir -p "$DIR"/{run,lock,state,cache,private,log,share}
$SUDO chmod 777 "$DIR/share"
CONF="$DIR/smb.conf"
$SUDO tee "$CONF" >/dev/null <<CONF
[global]
    workgroup = WORKGROUP
    server role = standalone server
    smb ports = $PORT
    interfaces = 127.0.0.1
    bind interfaces only = yes
    disable netbios = yes
    server min protocol = SMB2_02
    pid directory = $DIR/run
    lock directory = $DIR/lock
    state directory = $DIR/state
    cache directory = $DIR/cache
    private dir = $DIR/private
    ncalrpc dir = $DIR/run/ncalrpc
    passdb backend = tdbsam:$DIR/private/passdb.tdb
    log file = $DIR/log/smbd.log
    map to guest = never
    load printers = no
    printing = bsd
    printcap name = /dev/null
    disable spoolss = yes
[test]
    path = $DIR/share
    read only = no
    valid users = $USER_NAME
    create mask = 0666
    directory mask = 0777
CONF

id "$USER_NAME" >/dev/null 2>&1 || $SUDO useradd -M -s /usr/sbin/nologin "$USER_NAME"
printf '%s\n%s\n' "$PASSWORD" "$PASSWORD" | $SUDO /usr/bin/smbpasswd -c "$CONF" -a -s "$USER_NAME" >/dev/null
$SUDO /usr/sbin/smbd -D -s "$CONF"

for _ in $(seq 1 50); do
    if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
        echo "smbd listens on 127.0.0.1:$PORT (share test, user $USER_NAME, config $CONF)"
        exit 0
    fi
    sleep 0.2
done
echo "smbd did not start; see $DIR/log" >&2
exit 1
