-- The XMPP server beside the app: Debian's prosody on 127.0.0.1:5222, host "localhost",
-- plain SASL without TLS, as the app's Smack 3.2.1 logs in. start.sh sets the data folder.
local data = os.getenv("SPEDYCJA_PROSODY_DATA") or "/tmp/spedycja-prosody"
data_path = data
pidfile = data .. "/prosody.pid"
run_as_root = true
daemonize = false
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "disco"; "roster"; "saslauth"; "ping"; "posix" }
modules_disabled = { "tls"; "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
certificates = data
log = { info = data .. "/prosody.log" }
VirtualHost "localhost"
