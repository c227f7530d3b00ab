/*
 * Values are published only through ConnectionServiceImpl.setStatus. CONNECTED_NOT_AUTHENTICATED
 * holds from socket open until login completes, and becomes CONNECTED once setConnected has set up
 * the connection.
 */
package pl.dordero.spedycja.background;

/**
 * Connection status:
 * Disconnected -> intial status
 * Disconnected -> (start connecting) -> Connecting
 * Connecting -> (not authenticated) -> Connected not authenticated
 * Connecting -> (authentication error, not authenticated exception) -> Disconnected
 * Connecting -> (authenticated) -> Connected
 * Connecting -> (timeout or exception) -> Disconnected
 * Connected -> (reconnecting) -> Connecting
 * Connected -> (disconnect) -> Disconnected
 */
public enum ConnectionServiceStatus {
    DISCONNECTED, CONNECTING, CONNECTED_NOT_AUTHENTICATED, CONNECTED,
}
