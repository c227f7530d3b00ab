/*
 * Callbacks fired to registered observers, possibly from background threads, for status changes,
 * connect failures and parsed incoming messages.
 */
package pl.dordero.spedycja.background;

import pl.dordero.spedycja.protocol.DorderoMessage;

public interface ConnectionServiceObserver {

    void connectionStatusChanged(ConnectionServiceStatus connectionServiceStatus);

    void connectionError(ConnectionServiceError error);

    void dorderoMessageRecieved(DorderoMessage dorderoMessage);
}
