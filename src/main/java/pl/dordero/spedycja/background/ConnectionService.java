/*
 * Contract through which clients read the background connection's status and last failure, reach
 * its order and chat managers, and register observers for its events.
 */
package pl.dordero.spedycja.background;

import pl.dordero.spedycja.chat.ChatCommunicationManager;
import pl.dordero.spedycja.communication.CommunicationManager;

public interface ConnectionService {

    /** connection status */
    ConnectionServiceStatus status();

    /** error of the last failed connect, null since the next connect */
    ConnectionServiceError lastError();

    boolean isRunning();

    ChatCommunicationManager getChatCommunicationManager();

    CommunicationManager getCommunicationManager();

    void addObserver(ConnectionServiceObserver connectionServiceObserver);

    void removeObserver(ConnectionServiceObserver connectionServiceObserver);
}
