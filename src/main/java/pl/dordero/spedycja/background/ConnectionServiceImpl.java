/*
 * Android service that keeps one XMPP connection to the configured server alive and passes what
 * arrives to observers. onCreate reads credentials from preferences, posts an ongoing
 * notification, calls connect() and starts a checker thread. connect() runs ConnectTask off the
 * main thread, and its result goes through onPostExecute to setConnected, which adds packet
 * listeners and creates the order and chat managers. Every status change goes through setStatus,
 * which notifies the shared observer list under that list's own lock. A connectivity receiver
 * forces a connection error when the network is lost or changes type, and onDestroy undoes all of
 * it through disconnect().
 */
package pl.dordero.spedycja.background;

import static pl.dordero.spedycja.background.ConnectionServiceError.AUTHENTICATION_ERROR;
import static pl.dordero.spedycja.background.ConnectionServiceError.GENERIC;
import static pl.dordero.spedycja.background.ConnectionServiceStatus.CONNECTED;
import static pl.dordero.spedycja.background.ConnectionServiceStatus.CONNECTED_NOT_AUTHENTICATED;
import static pl.dordero.spedycja.background.ConnectionServiceStatus.CONNECTING;
import static pl.dordero.spedycja.background.ConnectionServiceStatus.DISCONNECTED;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ExtendedXMPPConnection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.pubsub.provider.EventProvider;
import org.jivesoftware.smackx.pubsub.provider.ItemProvider;
import org.jivesoftware.smackx.pubsub.provider.ItemsProvider;
import org.jivesoftware.smackx.pubsub.provider.PubSubProvider;
import org.xbill.DNS.ResolverConfig;

import pl.dordero.spedycja.ConfigureLog4J;
import pl.dordero.spedycja.R;
import pl.dordero.spedycja.activities.MainActivity;
import pl.dordero.spedycja.chat.ChatCommunicationManager;
import pl.dordero.spedycja.chat.ChatCommunicationManagerImpl;
import pl.dordero.spedycja.communication.CommunicationManager;
import pl.dordero.spedycja.communication.CommunicationManagerImpl;
import pl.dordero.spedycja.protocol.DorderoMessage;
import pl.dordero.spedycja.protocol.parser.DorderoMessageParser;
import pl.dordero.spedycja.smack.AllPacketFilter;
import pl.dordero.spedycja.smack.DorderoMessageFilter;
import pl.dordero.spedycja.smack.PingExtension;
import pl.dordero.spedycja.smack.ReconnectionManager;
import pl.dordero.spedycja.utils.RingtoneObserver;
import pl.dordero.spedycja.utils.StringUtils;

/**
 * Bound clients reach this instance through localBinder. Started clients only trigger
 * onStartCommand, because all setup happens once in onCreate.
 */
public class ConnectionServiceImpl extends Service implements ConnectionService {

    static private ConfigureLog4J configureLog4J = new ConfigureLog4J();

    private final Logger log = Logger.getLogger(getClass());

    /**
     * Sentinel type name for when no network is active, so any network that appears later counts
     * as a switch.
     */
    public final String DEVICE_CONNECTION_TYPE_NONE = "NONE";
    /**
     * Type name of the network the current connection was made over. ConnectTask sets it before
     * connecting, and the connectivity receiver compares broadcasts against it to spot a network
     * change.
     */
    private String currentConnectionTypeName = DEVICE_CONNECTION_TYPE_NONE;
    private String username = "";
    private String password = "";
    private String serverAddress = ""; // optional
    private String serviceName = "";
    private String operatorJid = "";
    /**
     * Read with default -1. It is used only when serverAddress is non-empty; otherwise the
     * configuration is built from serviceName alone.
     */
    private int serverPort; // optional
    private ReconnectionManager reconnectionManager;
    private ExtendedXMPPConnection connection;
    /**
     * Written from the main thread, the ConnectTask worker and connection-listener callbacks,
     * always through setStatus, so observers hear each change.
     */
    private ConnectionServiceStatus status = DISCONNECTED;
    /**
     * connect() clears it before each attempt, and ConnectTask sets it when connecting or logging
     * in fails.
     */
    private ConnectionServiceError lastError;
    private boolean running = false;
    /**
     * Guarded by its own monitor. setStatus, the message listener and ConnectTask iterate it while
     * holding that lock, so an observer must not add or remove observers from inside a callback,
     * or the LinkedList iterator fails.
     */
    private List<ConnectionServiceObserver> observers = new LinkedList<ConnectionServiceObserver>();
    private NotificationManager notificationManager;
    /**
     * Set by connect() until onPostExecute clears it; disconnect() cancels it if it is set.
     */
    private ConnectTask connectTask;

    private CommunicationManagerImpl orderManager;
    private ChatCommunicationManagerImpl chatCommunicationManager;

    /**
     * Silence threshold: a ping goes out once more than this many milliseconds pass without a
     * received packet.
     */
    private final int SEND_PING_TIMEOUT = 10000; // 10s

    /**
     * Thread and timer
     */
    // timeout between sending ping or undeliveredOrders in millis
    private final int THREAD_SLEEP_TIME = 30000; // 30s
    /**
     * Refreshed by the listener registered with AllPacketFilter. It starts at construction time,
     * so the first check measures from service creation.
     */
    private long lastPacketTime = System.currentTimeMillis(); // to compare with SEND_PING_TIMEOUT
    /**
     * Loop flag for the checker thread. It is set before the thread starts and cleared by
     * disconnect() or onDestroy, which ends the loop after its current wait.
     */
    private boolean connectionCheckerThreadRunning = false;
    private Object connectionCheckerMutex = new Object();
    /**
     * Each pass waits up to THREAD_SLEEP_TIME, retries undelivered packages and files through the
     * order manager once it exists, then pings if the link has been silent.
     */
    private Runnable connectionCheckerThread = new Runnable() {
        @Override
        public void run() {
            while (connectionCheckerThreadRunning) {
                synchronized (connectionCheckerMutex) {
                    try {
                        // wait releases the mutex while sleeping. The flag is rechecked only after
                        // the wait ends, so stopping can take up to 30 s.
                        connectionCheckerMutex.wait(THREAD_SLEEP_TIME);
                        if (orderManager != null) {
                            orderManager.resendUndeliveredPackages();
                            orderManager.resendUndeliveredFiles();
                        }
                        sendPingIfNecessary();
                    } catch (Exception e) {
                        // Any failure, including an interruption or a failed resend, is logged,
                        // and the loop continues with the next pass.
                        log.error("Thread interrupted", e);
                    }
                }
            }
        }
    };
    // Unique Identification Number for the Notification.
    // We use it on Notification start, and to cancel it.
    private int NOTIFICATION = R.string.dordero_spedycja_service_notification_id;
    // This is the object that receives interactions from clients.
    private final IBinder localBinder = new LocalBinder<>(this);
    BroadcastReceiver connectivityBroadcastReceiver;

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Handles connectivity broadcasts. When the network drops, or changes type while the
        // service is running, it calls fireConnectionError on the current connection.
        connectivityBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                log.debug("Received connectivity event");
                // DNS resolver settings are reloaded on every broadcast, because the new network
                // may use different name servers.
                ResolverConfig.refresh();
                Boolean lostConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                Boolean failover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
                if (lostConnection) {
                    log.debug("Lost connection, disconnecting");
                    if (connection != null) {
                        connection.fireConnectionError();
                    }
                    log.debug("Disconnected - no network");
                    // Reset to NONE so the next network to come up differs from it. For example,
                    // NONE then WIFI counts as a switch and fires another connection error on the
                    // connection still held.
                    currentConnectionTypeName = DEVICE_CONNECTION_TYPE_NONE;
                } else {
                    if(running){
                        String newConnectionTypeName = getCurrentDeviceConnectionTypeName();
                        // Type names from NetworkInfo.getTypeName are compared as strings. MOBILE
                        // to WIFI is a switch, while a broadcast for the same type leaves the
                        // connection alone.
                        Boolean switchingNetworks = !newConnectionTypeName.equals(currentConnectionTypeName);
                        if (switchingNetworks) {
                            log.debug("Switched networks, was: " + currentConnectionTypeName + ", now: " + newConnectionTypeName);
                            if (connection != null) {
                                connection.fireConnectionError();
                            }
                            log.debug("Reconnected on network change");
                        }
                        currentConnectionTypeName = newConnectionTypeName;
                    }
                    if (failover) {}
                }

            }

        };
        // Registered before the running check, but onDestroy unregisters it only inside its
        // running branch.
        registerReceiver(connectivityBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Ensures setup runs once. running is set only at the end, after the checker thread has
        // been launched.
        synchronized (this) {
            if (!running) {
                setOptions();
                showNotification();
                // connect() only queues ConnectTask and returns; the connection opens in the
                // background after onCreate finishes.
                connect();
                // Create the worker thread that will handle the background tasks.
                Thread t = new Thread(null, connectionCheckerThread, "connectionCheckerThread");
                // launch thread
                connectionCheckerThreadRunning = true;
                // Started once per service instance. disconnect() clears its flag, so after a
                // disconnect that closes a connection the loop stops even though the service keeps
                // running.
                t.start();
                Toast.makeText(this, R.string.dordero_spedycja_service_started, Toast.LENGTH_SHORT).show();
                running = true;
            }
        }
    }

    /**
     * Runs on the ConnectTask worker after the socket opens and before login, so the parsers and
     * listeners are in place for the first stanzas.
     */
    private void configureSmack(final ExtendedXMPPConnection connection) {
        log.debug("Configuring smack...");

        // ProviderManager is a process-wide singleton, so these registrations apply to every
        // connection and are repeated on each connect.
        ProviderManager providerManager = ProviderManager.getInstance();
        providerManager.addIQProvider("ping", "urn:xmpp:ping", PingExtension.class);

        providerManager.addIQProvider("pubsub", "http://jabber.org/protocol/pubsub", new PubSubProvider());
        providerManager.addExtensionProvider("items", "http://jabber.org/protocol/pubsub", new ItemsProvider());
        providerManager.addExtensionProvider("items", "http://jabber.org/protocol/pubsub", new ItemsProvider());
        providerManager.addExtensionProvider("item", "http://jabber.org/protocol/pubsub", new ItemProvider());

        providerManager.addExtensionProvider("items", "http://jabber.org/protocol/pubsub#event", new ItemsProvider());
        providerManager.addExtensionProvider("item", "http://jabber.org/protocol/pubsub#event", new ItemProvider());
        providerManager.addExtensionProvider("event", "http://jabber.org/protocol/pubsub#event", new EventProvider());


        // Identity name and type are static settings shared by every ServiceDiscoveryManager, so
        // they are set before this connection's instance is fetched.
        ServiceDiscoveryManager.setIdentityName("Dordero");
        ServiceDiscoveryManager.setIdentityType("phone");

        // getInstanceFor can return null when no manager exists for this connection yet. One is
        // then created so the two features below can be advertised.
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection);

        if (sdm == null) {
            sdm = new ServiceDiscoveryManager(connection);
        }

        sdm.addFeature("http://jabber.org/protocol/disco#info");
        sdm.addFeature("urn:xmpp:ping");

        // A new ReconnectionManager is built for each connection and listens to that connection's
        // close events.
        reconnectionManager = new ReconnectionManager(connection);
        connection.addConnectionListener(reconnectionManager);

        // Maps connection events onto the service status: a close on error means CONNECTING, a
        // deliberate close means DISCONNECTED, and a successful reconnection means CONNECTED. The
        // other two events only log.
        connection.addConnectionListener(new ConnectionListener() {

            /**
             * Notification that reconnection attempts will now occur every
             * <tt>n</tt> seconds.
             *
             * @param seconds
             *     remaining until reconnection attempt.
             */
            @Override
            public void reconnectingIn(int seconds) {
                log.debug("Reconnecting in");
            }

            /**
             * Notification that the connection was closed due to an exception.
             * When abruptly disconnected it is possible for the connection to
             * try reconnecting to the server.
             *
             * @param e
             */
            @Override
            public void connectionClosedOnError(Exception e) {
                log.debug("Reconnection closed on error");
                setStatus(CONNECTING);
            }

            /**
             * Indicates that the connection has been closed. Note that we
             * distinguish between an intentional close and an unexpected close
             * that was probably caused by a dropped connection.
             */
            @Override
            public void connectionClosed() {
                log.debug("Connection closed");
                setStatus(DISCONNECTED);
            }

            /**
             * The connection has successfully reconnected to the server. Connections
             * will reconnect to the server when the previous socket connection was
             * abruptly closed.
             */
            @Override
            public void reconnectionSuccessful() {
                log.debug("Reconnection sucessful");
                setStatus(CONNECTED);
            }

            /**
             * An attempt to connect to the server has failed. The connection will keep on trying
             * to reconnect to the server in a moment.
             *
             * @param e
             */
            @Override
            public void reconnectionFailed(Exception e) {
                log.debug("Reconnection failed");
            }
        });
    }

    /**
     * START_STICKY asks Android to recreate the service after it is killed. The new instance goes
     * through onCreate again, which connects.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.info("Received start id " + startId + ": " + intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Loads connection settings from the private preferences file. Missing strings become empty,
     * so an empty serverAddress selects the serviceName-only configuration in connect().
     */
    private void setOptions() {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.dordero_spedycja_prefs), Context.MODE_PRIVATE);
        username = prefs.getString(getResources().getString(R.string.prefs_username), "");
        password = prefs.getString(getResources().getString(R.string.prefs_password), "");
        serverAddress = prefs.getString(getResources().getString(R.string.prefs_server_address), "");
        serviceName = prefs.getString(getResources().getString(R.string.prefs_service_name), "");
        operatorJid = prefs.getString(getResources().getString(R.string.prefs_operator_jid), "");
        serverPort = prefs.getInt(getResources().getString(R.string.prefs_server_port), -1);
        log.debug("login: " + username);
        log.debug("serverAddress: " + serverAddress);
        log.debug("serviceName: " + serviceName);
        log.debug("serverPort: " + serverPort);
        log.debug("operatorJid: " + operatorJid);
    }

    /**
     * Must run after the connection field is set. The manager is also added as an observer, so it
     * receives status changes and parsed messages.
     */
    private void loadOrderManager() {
        orderManager = new CommunicationManagerImpl(getApplicationContext(), connection);
        addObserver(orderManager);
    }

    private void loadChatManager() {
        chatCommunicationManager = new ChatCommunicationManagerImpl(getApplicationContext(), connection);
    }

    /**
     * Depends on chatCommunicationManager, so it must run after loadChatManager. The shared
     * RingtoneObserver hears both service events and new chats.
     */
    private void loadRingtoneObserver() {
        RingtoneObserver ringtoneObserver = RingtoneObserver.getInstanceForContext(getApplicationContext());
        addObserver(ringtoneObserver);
        chatCommunicationManager.getChatManager().addChatListener(ringtoneObserver);
    }

    /**
     * Teardown runs only if onCreate finished setup. disconnect() closes the link and cancels any
     * connect in flight before the receiver and notification are removed.
     */
    @Override
    public void onDestroy() {
        synchronized (this) {
            if (running) {
                disconnect();
                // Cleared here as well, because disconnect() clears it only when a connection
                // exists.
                connectionCheckerThreadRunning = false;
                unregisterReceiver(connectivityBroadcastReceiver);
                // Cancel the persistent notification.
                notificationManager.cancel(NOTIFICATION);
                // Tell the user we stopped.
                Toast.makeText(this, R.string.dordero_spedycja_service_stopped, Toast.LENGTH_SHORT).show();
                running = false;
            }
        }
    }

    /**
     * Every binding client gets the same binder for this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    /**
     * Show a notification while this service is running.
     */
    private void showNotification() {
        // We use the same text for the ticker and the expanded notification
        CharSequence text = getText(R.string.dordero_spedycja_service_label);

        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.dordero_ikona, text,
                System.currentTimeMillis());
        // The ongoing and no-clear flags keep the notification in the panel until onDestroy
        // cancels it by the same NOTIFICATION id.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, getText(R.string.dordero_spedycja_service_label),
                text, contentIntent);

        // Send the notification.
        notificationManager.notify(NOTIFICATION, notification);
    }

    /**
     * Called by the checker thread on every pass. Example: last packet at 0 ms, check at 30000 ms;
     * 30000 > 10000, so an IQ get ping is sent, and a reply passing AllPacketFilter refreshes
     * lastPacketTime.
     */
    private void sendPingIfNecessary() {
        log.debug("Checking connection: " + (connection != null ? connection.isConnected() : false));
        log.debug("Checking authentication: " + (connection != null ? connection.isAuthenticated() : false));
        long currentTime = System.currentTimeMillis();

        // no packet for SEND_PING_TIMEOUT send ping
        if (currentTime - lastPacketTime > SEND_PING_TIMEOUT) {
            // No ping is sent while disconnected. Sending does not reset lastPacketTime, so every
            // later pass pings again until a packet arrives.
            if (connection != null && connection.isConnected()) {
                PingExtension pe = new PingExtension();
                pe.setType(IQ.Type.GET);
                log.debug("Sending ping...");
                connection.sendPacket(pe);
            }
        }
    }

    /**
     * Only the type name is compared, so one Wi-Fi network followed by another looks like no
     * change.
     */
    private String getCurrentDeviceConnectionTypeName(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null ? ni.getTypeName() : DEVICE_CONNECTION_TYPE_NONE;

    }

    /**
     * Connects to XMPP server. Starts an asynchronous task that opens the connection and logs in.
     */

    public void connect() {
        log.debug("connect() invoked");
        ResolverConfig.refresh();
        // Acts only from DISCONNECTED, so a second call while connecting or connected is ignored.
        if( status() == DISCONNECTED){
            ConnectionConfiguration connConfig;
            try {
                // An empty serverAddress leaves host and port to be resolved from serviceName;
                // otherwise host, serverPort and serviceName are given explicitly. If building the
                // configuration fails, the method returns with the status still DISCONNECTED.
                if (StringUtils.isEmpty(serverAddress)) {
                    connConfig = new ConnectionConfiguration(serviceName);
                } else {
                    connConfig = new ConnectionConfiguration(serverAddress, serverPort, serviceName);
                }
            } catch (Exception ex) {
                log.error("Unable to create connection configuration", ex);
                return;
            }

            // A process-wide Smack setting: replies to sent stanzas are awaited for up to 15 s.
            SmackConfiguration.setPacketReplyTimeout(15000);

            // lastError is cleared and CONNECTING is published before the task starts, so
            // observers never see CONNECTING alongside a stale error from the previous attempt.
            lastError = null;
            setStatus(CONNECTING);

            connectTask = new ConnectTask();
            connectTask.execute(connConfig);
        } else {
            log.debug("connect() canceled, status!=disconnected");
        }

    }

    /**
     * Runs on the main thread from onPostExecute. A null result from a failed attempt only clears
     * the field; the task has already published DISCONNECTED and the error.
     */
    private void setConnected(ExtendedXMPPConnection conn) {
        this.connection = conn;

        if (connection != null) {

            PacketFilter allFilter = new AllPacketFilter();

            // Every packet passing AllPacketFilter refreshes lastPacketTime, which holds back the
            // checker's ping.
            connection.addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    log.debug("Recieved packet, " + packet.toXML());
                    lastPacketTime = System.currentTimeMillis();
                }
            }, allFilter);

            final DorderoMessageParser dorderoMessageParser = new DorderoMessageParser();

            PacketFilter dorderoMessageFilter = new DorderoMessageFilter();

            // Message bodies passing DorderoMessageFilter are parsed and delivered to every
            // observer. A body the parser rejects with null is only logged, and messages without a
            // body are ignored.
            connection.addPacketListener(new PacketListener() {

                @Override
                public void processPacket(Packet packet) {
                    if (packet instanceof Message) {
                        Message message = (Message) packet;
                        if (message.getBody() != null) {
                            String messageBody = message.getBody();
                            log.debug("Got dordero message " + messageBody);
                            DorderoMessage dorderoMessage = dorderoMessageParser
                                    .parse(messageBody);
                            if (dorderoMessage != null) {
                                synchronized (observers) {
                                    for (ConnectionServiceObserver observer : observers) {
                                        observer.dorderoMessageRecieved(dorderoMessage);
                                    }
                                }
                            } else {
                                log.error("Unable to read dordero message " + messageBody);
                            }
                        }
                    }
                }
            }, dorderoMessageFilter);

            PacketFilter pingFilter = new PacketTypeFilter(PingExtension.class);

            connection.addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    if (packet instanceof PingExtension) {
                        PingExtension p = (PingExtension) packet;
                        // Only GET requests are answered, with a RESULT sent to the sender that
                        // carries the same packet ID, so the server can match it.
                        if (p.getType() == IQ.Type.GET) {
                            log.debug("Got ping request [ " + p.getChildElementXML() + "] from [" + p.getFrom() + "]");

                            PingExtension pong = new PingExtension();
                            pong.setType(IQ.Type.RESULT);
                            pong.setTo(p.getFrom());
                            pong.setPacketID(p.getPacketID());

                            connection.sendPacket(pong);
                        }
                    }
                }
            }, pingFilter);

            // Order matters: the managers need the connection set above, and the ringtone observer
            // needs the chat manager. CONNECTED is published only after all of them exist.
            loadOrderManager();
            loadChatManager();
            loadRingtoneObserver();

            setStatus(CONNECTED);
        }
    }

    @Override
    public void addObserver(ConnectionServiceObserver connectionServiceObserver) {
        synchronized (observers) {
            observers.add(connectionServiceObserver);
        }
    }

    @Override
    public void removeObserver(ConnectionServiceObserver connectionServiceObserver) {
        synchronized (observers) {
            observers.remove(connectionServiceObserver);
        }
    }

    /**
     * Disconnects from XMPP server.
     */
    public void disconnect() {
        // A pending ConnectTask is cancelled first, so its onCancelled closes any connection it
        // opened instead of handing it to setConnected.
        log.debug("disconnect() invoked");
        if (connectTask != null) {
            log.debug("Canceling current connect task");
            connectTask.cancel(true);
        }
        if (connection != null) {
            try {
                Presence unsubscribed = new Presence(Presence.Type.unsubscribed);
                // A dropped link refuses the packet; the connection is closed all the same.
                if (connection.isConnected()) {
                    connection.sendPacket(unsubscribed);
                }
                connection.disconnect();
                // The checker thread stops too. connect() does not restart it, so undelivered
                // items are no longer retried in this service instance.
                connectionCheckerThreadRunning = false;
                connection = null;
            } catch (Exception e) {
                log.debug("Problem on disconnect while destroing, ignoring", e);
            } finally {
                // DISCONNECTED is published even if closing threw, but only when a connection was
                // held.
                setStatus(DISCONNECTED);
            }
        }
    }

    @Override
    public ConnectionServiceStatus status() {
        return status;
    }

    @Override
    public ConnectionServiceError lastError() {
        return lastError;
    }

    /**
     * The single point for status changes. Observers are called synchronously on the caller's
     * thread, which may be the ConnectTask worker or a connection-listener thread.
     */
    private void setStatus(ConnectionServiceStatus newStatus) {
        this.status = newStatus;
        synchronized (observers) {
            for (ConnectionServiceObserver observer : observers) {
                observer.connectionStatusChanged(status);
            }
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public ChatCommunicationManager getChatCommunicationManager() {
        return chatCommunicationManager;
    }

    @Override
    public CommunicationManager getCommunicationManager() {
        return orderManager;
    }

    /**
     * Opens and logs in off the main thread, publishing CONNECTED_NOT_AUTHENTICATED once the
     * socket opens. A failure sets lastError, notifies connectionError, publishes DISCONNECTED and
     * returns null; success returns the logged-in connection for setConnected.
     */
    private class ConnectTask extends AsyncTask<ConnectionConfiguration, Void, ExtendedXMPPConnection> {
        @Override
        protected ExtendedXMPPConnection doInBackground(ConnectionConfiguration... params) {
            // This local variable shadows the field, which is set only later in setConnected.
            ExtendedXMPPConnection connection = new ExtendedXMPPConnection(params[0]);
            try {
                // Recorded before connecting, so the connectivity receiver compares later
                // broadcasts against the network this attempt used.
                currentConnectionTypeName = getCurrentDeviceConnectionTypeName();
                connection.connect();
                setStatus(CONNECTED_NOT_AUTHENTICATED);
                log.debug("Connected to: " + connection.getHost());
                // smack stuff
                configureSmack(connection);
                // login to xmpp server try
                try {
                    connection.login(username, password);
                    log.debug("Logged in as " + connection.getUser());
                    Presence presence = new Presence(Presence.Type.available);
                    connection.sendPacket(presence);

                    connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);

                } catch (XMPPException ex) {
                    // On login failure, DISCONNECTED is published before the socket closes, then
                    // AUTHENTICATION_ERROR goes to lastError and the observers.
                    log.error("Failed to log in as " + username + ", reason: ", ex);
                    setStatus(DISCONNECTED);
                    connection.disconnect();
                    lastError = AUTHENTICATION_ERROR;
                    synchronized (observers) {
                        for (ConnectionServiceObserver observer : observers) {
                            observer.connectionError(AUTHENTICATION_ERROR);
                        }
                    }
                    connection = null;
                }
            } catch (XMPPException ex) {
                // On connect failure the order differs from the login branch: observers get
                // GENERIC before the DISCONNECTED status.
                log.error("Failed to connect to " + connection.getHost() + ", reason: ", ex);
                lastError = GENERIC;

                synchronized (observers) {
                    for (ConnectionServiceObserver observer : observers) {
                        observer.connectionError(GENERIC);
                    }
                }
                setStatus(DISCONNECTED);

                connection = null;
            }
            // Null after either failure; non-null only when connect and login both succeeded.
            return connection;
        }

        @Override
        protected void onPostExecute(ExtendedXMPPConnection result) {
           setConnected(result);
           // Cleared after setConnected, so a later disconnect() finds no task to cancel.
           connectTask = null;
        }

        /**
         * Called instead of onPostExecute once disconnect() has cancelled the task: a connection
         * that the task still opened is closed.
         */
        @Override
        protected void onCancelled(ExtendedXMPPConnection result) {
            if (result != null) {
                result.disconnect();
            }
        }
    }
}
