/*
 * Watches an XMPP connection and, after it closes on an error, runs one background thread that
 * keeps calling connect with growing pauses until the connection is back or has been closed
 * normally. The done flag is set by connectionClosed and cleared by connectionClosedOnError, and
 * the worker thread reads it. Each pass of the worker waits out a back-off delay, tries connect,
 * and then waits about six more seconds. If the connection is then up but not authenticated, it
 * reports a connection error. A stream error with code "conflict" prevents any reconnection.
 */
package pl.dordero.spedycja.smack;

import java.util.Random;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ExtendedXMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;

public class ReconnectionManager implements ConnectionListener {

    private Thread reconnectionThread;
    private final Logger log = Logger.getLogger(this.getClass());
    /**
     * Chosen once per manager: nextInt(11) gives 0..10, so the base is 5..15 and serves as a
     * number of seconds.
     */
    private int randomBase = new Random().nextInt(11) + 5;
    /**
     * Written by listener callbacks and read by the reconnection thread, hence volatile.
     */
    volatile boolean done = false;

    private ExtendedXMPPConnection connection;

    public ReconnectionManager(ExtendedXMPPConnection connection) {
        this.connection = connection;
    }

    /**
     * True only while the connection was not closed on purpose and is not connected. The worker
     * checks it every second, so a successful connect or a normal close stops it promptly.
     */
    private boolean isReconnectionAllowed() {
        return !done && !connection.isConnected();
    }

    public boolean isRunningReconnection() {
        return reconnectionThread != null && reconnectionThread.isAlive();
    }

    /**
     * Synchronized so that two error callbacks arriving together cannot both find no live thread
     * and start two workers.
     */
    protected synchronized void reconnect() {
        if (this.isReconnectionAllowed()) {
            if (reconnectionThread == null || !reconnectionThread.isAlive()) {
                reconnectionThread = new Thread() {
                    private int attempts = 0;

                    // Attempts 1 to 7 wait randomBase seconds, attempts 8 to 13 wait six times
                    // that, and attempt 14 onward waits thirty times. For example, with randomBase
                    // 10 the waits are 10 s, then 60 s, then 300 s.
                    private int timeDelay() {
                        attempts++;
                        if (attempts > 13) {
                            return randomBase * 6 * 5; // between 2.5 and 7.5 minutes
                        }
                        if (attempts > 7) {
                            return randomBase * 6; // between 30 and 90 seconds
                        }
                        return randomBase; // between 5 and 15 seconds
                    }

                    public void run() {
                        while (ReconnectionManager.this.isReconnectionAllowed()) {
                            // sleep
                            int remainingSeconds = timeDelay();
                            // Sleeping one second at a time lets the wait end within a second once
                            // reconnection is no longer allowed. An interrupted sleep does not
                            // count down, so that second is repeated.
                            while (ReconnectionManager.this
                                    .isReconnectionAllowed()
                                    && remainingSeconds > 0) {
                                try {
                                    Thread.sleep(1000);
                                    remainingSeconds--;
                                } catch (InterruptedException ex) {
                                    log.error(
                                            "ReconnectionManager: interruption ",
                                            ex);
                                }
                            }

                            // connect
                            try {
                                if (ReconnectionManager.this
                                        .isReconnectionAllowed()) {
                                    connection.connect();
                                    log.debug("ReconnectionManager: connect called");
                                }
                            } catch (XMPPException e) {
                                log.error("ReconnectionManager: connection error ",
                                        e);
                                // A failed connect is reported to listeners, and the loop goes on
                                // to the next, possibly longer, delay.
                                connection.fireConnectionError();
                            } catch (Exception e) {
                                log.error("ReconnectionManager: other error ",
                                        e);
                                connection.fireConnectionError();
                            }

                            // check conn and login success or timeout
                            int connectAndLoginTimeout = 5;
                            // Counts down from 5 to 0 inclusive, so it waits six seconds whatever
                            // the connection state. Interrupted sleeps again do not count.
                            while (connectAndLoginTimeout >= 0) {
                                try {
                                    Thread.sleep(1000);
                                    connectAndLoginTimeout--;
                                } catch (InterruptedException ex) {
                                    log.error(
                                            "ReconnectionManager: connectAndLoginTimeout interruption ",
                                            ex);
                                }
                            }
                            // Being connected but not logged in after the wait is treated as an
                            // error. The loop condition is then checked again before any further
                            // attempt.
                            if (connection.isConnected()
                                    && !connection.isAuthenticated()) {
                                connection.fireConnectionError();
                            }
                        }
                    }
                };
                reconnectionThread.setName("Smack Reconnection Manager");
                // Daemon thread, so it does not keep the process alive on its own.
                reconnectionThread.setDaemon(true);
                reconnectionThread.start();
                log.debug("ReconnectionManager: Started reconnection thread");
            }
        }
    }

    public void connectionClosed() {
        // A deliberate close makes isReconnectionAllowed false, and a running worker stops at its
        // next check.
        done = true;
    }

    public void connectionClosedOnError(Exception e) {
        // Clearing done lets an error that follows an earlier normal close start reconnection
        // again.
        done = false;
        if (e instanceof XMPPException) {
            XMPPException xmppEx = (XMPPException) e;
            StreamError error = xmppEx.getStreamError();
            if (error != null) {
                String reason = error.getCode();
                // A "conflict" stream error ends here with only a log entry, so no worker is
                // started.
                if ("conflict".equals(reason)) {
                    log.error("ReconnectionManager: conflict, can't reconnect");
                    return;
                }
            }
        }
        if (this.isReconnectionAllowed()) {
            reconnect();
        }
    }

    /**
     * The remaining listener callbacks are left empty.
     */
    public void reconnectingIn(int seconds) {
    }

    public void reconnectionFailed(Exception e) {
    }

    public void reconnectionSuccessful() {
    }
}
