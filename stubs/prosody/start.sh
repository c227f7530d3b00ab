#!/usr/bin/env bash
# Starts the XMPP server beside the app (Debian's prosody) with the three accounts:
# driver/driver (the app's user), operator/operator (a person to chat with) and
# dispatcher/dispatcher (the protocol JID). Returns once it listens on 127.0.0.1:5222.
set -e
here=$(cd "$(dirname "$0")" && pwd)
export SPEDYCJA_PROSODY_DATA=${SPEDYCJA_PROSODY_DATA:-/tmp/spedycja-prosody}
mkdir -p "$SPEDYCJA_PROSODY_DATA"
if [ -f "$SPEDYCJA_PROSODY_DATA/prosody.pid" ]; then
    kill "$(cat "$SPEDYCJA_PROSODY_DATA/prosody.pid")" 2>/dev/null || true
    sleep 1
fi
for user in driver operator dispatcher; do
    prosodyctl --config "$here/prosody.cfg.lua" register "$user" localhost "$user"
done
nohup prosody --config "$here/prosody.cfg.lua" > "$SPEDYCJA_PROSODY_DATA/stdout.log" 2>&1 &
for i in $(seq 1 50); do
    (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
    sleep 0.2
done
echo "prosody did not start: see $SPEDYCJA_PROSODY_DATA" >&2
exit 1
