/*
 * Hosts the app's main tabbed screen and runs each tab's activity through a LocalActivityManager
 * that this class drives from its own lifecycle callbacks. The orders and chat history tabs come
 * from preferences in onCreate, the road status tab appears once a background load finds statuses,
 * and one tab per open chat is kept in openedChats. Broadcast receivers on the application context
 * restart the screen on new configuration, offer to open new orders, open chat tabs and reload
 * road statuses. Connection service callbacks drive the footer status text. Saved state records
 * which order sub-screen and road status data were shown, and restoring rebuilds that navigation
 * stack.
 */
package pl.dordero.spedycja.activities;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.util.StringUtils;

import pl.dordero.spedycja.R;
import pl.dordero.spedycja.background.ConnectionServiceError;
import pl.dordero.spedycja.background.ConnectionServiceManager;
import pl.dordero.spedycja.background.ConnectionServiceStatus;
import pl.dordero.spedycja.chat.Chat;
import pl.dordero.spedycja.model.DataStore;
import pl.dordero.spedycja.model.Order;
import pl.dordero.spedycja.model.RoadStatus;
import pl.dordero.spedycja.utils.ExtendedTabHost;
import pl.dordero.spedycja.utils.KeepScreenOnManager;
import pl.dordero.spedycja.utils.RingtoneObserver;

public class MainActivity extends AbstractConnectionAwareActivity {
    /**
     * Key under which the embedded activities' saved bundle is nested inside this activity's own
     * state, so it can be handed back to dispatchCreate.
     */
    private final static String STATES_KEY = "android:states";
    /**
     * Key for the index of the tab that was current when state was saved.
     */
    private final static String SELECTED_TAB = "pl.dordero.spedycja.SELECTED_TAB";
    
    /**
     * Static, so it keeps counting across recreations in the same process: the first screen hands
     * out "0", "1", ..., and a screen rebuilt after a configuration broadcast continues from where
     * the last one stopped.
     */
    private static int tabTagSeed = 0;
    /**
     * Every tab tag comes from here, so no two tabs in a TabHost get the same tag, even after chat
     * tabs are removed.
     */
    private static String getNextTabTagSeed() {
        return "" + tabTagSeed++;
    }
    
    private final Logger log = Logger.getLogger(getClass());
    
    /**
     * All four receivers are registered on the application context in onCreate and must be
     * unregistered in onDestroy, or they outlive this activity and keep calling into it.
     */
    protected BroadcastReceiver configurationBroadcastReciever;
    protected BroadcastReceiver orderBroadcastReciever;
    protected BroadcastReceiver chatBroadcastReciever;
    protected BroadcastReceiver roadStatusBroadcastReceiver;

    protected ExtendedTabHost mTabHost;
    /**
     * Runs the tab content activities; the false argument lets several embedded activities stay
     * running at once instead of only the current one.
     */
    protected LocalActivityManager mLocalActivityManager;

    /**
     * Null until the road status tab is first added; onSaveInstanceState and onActivityResult use
     * it to find StatusActivity.
     */
    private String statusTabTag;
    /**
     * Always allocated in onCreate, even when the orders tab is not added, so lookups by this tag
     * then return null.
     */
    private String ordersTabTag;
    
    /**
     * Footer label found in setContentView; null when the layout has no footer, and both footer
     * update methods then do nothing.
     */
    private TextView statusTextView;
    
    /**
     * Tab index restored from saved state; -1 means nothing was restored, and the status load task
     * then leaves the current tab alone.
     */
    private int lastSelectedTab = -1;
    
    /**
     * Maps a chat's thread ID to the tag of its tab, so a chat gets one tab and can be found again
     * to select or close it.
     */
    private Map<String, String> openedChats = new HashMap<String, String>();
    
    /**
     * Latch so the road status tab is built at most once; later loads after a road status
     * broadcast do not add a second tab.
     */
    private boolean isDisplayingStatuses = false;
    /**
     * Restored road status navigation state, passed as extras to StatusActivity when its tab is
     * created; -1 and null mean start fresh.
     */
    private long parentRoadStatusId = -1;
    private RoadStatus currentRoadStatusData = null;
    /**
     * Written by the load task on its worker thread and read in onPostExecute on the UI thread.
     */
    private List<RoadStatus> roadStatuses;

    /**
     * The manager is created here rather than in onCreate because onCreate must first hand it the
     * saved states before the tab host is set up with it.
     */
    public MainActivity() {
        super();
        this.mLocalActivityManager = new LocalActivityManager(this, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The keep-screen-on setting is stored outside the window, so the flag is applied to match
        // it both here and again in onResume.
        if (KeepScreenOnManager.getInstanceForContext(getApplicationContext()).isKeepOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        
        setContentView(R.layout.main);
        
        Bundle activityStates = null;
        if (savedInstanceState != null)
            activityStates = savedInstanceState.getBundle(STATES_KEY);

        // Restores the embedded activities' states before any tab is added, so tab content
        // activities started afterwards can pick them up.
        mLocalActivityManager.dispatchCreate(activityStates);

        setupTabHost();
        mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

        // The orders tag is taken first so the orders tab, when enabled, is inserted at index 0;
        // onNewOrderAdded relies on it being tab 0.
        ordersTabTag = getNextTabTagSeed();

        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.dordero_spedycja_prefs), Context.MODE_PRIVATE);
        boolean ordersEnabled = prefs.getBoolean(getResources().getString(R.string.prefs_orders_enabled_id), false);
        if (ordersEnabled) {
            // Insertion at index 0 versus appending for chat history: with both enabled the tabs
            // are [orders, chat history], and the status tab later goes in at 1, giving [orders,
            // statuses, chat history].
            setupTab       (new Intent().setClass(getApplicationContext(), OrdersActivityGroup.class), ordersTabTag,                            getString(R.string.tab_orders),       0);
        }
        // Chat defaults to enabled, while orders and statuses default to disabled.
        boolean chatEnabled = prefs.getBoolean(getResources().getString(R.string.prefs_chat_enabled_id), true);
        if (chatEnabled) {
            Intent intent = new Intent().setClass(getApplicationContext(), ChatHistoryActivity.class);
            String tabName = getString(R.string.tab_chat_history);
            String tabSeed = getNextTabTagSeed();
            setupTab   (intent, tabSeed,                              tabName,        -1);
        }
        
        IntentFilter configurationIntentFilter = new IntentFilter("pl.dordero.spedycja.CONFIGURATION");
        // A new configuration is applied by finishing and relaunching with the same intent, which
        // rebuilds every tab from the now-current preferences.
        configurationBroadcastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                log.debug("Recieved configuration");

                Intent i = getIntent();
                MainActivity.this.finish();
                startActivity(i);
            }
        };
        getApplicationContext().registerReceiver(configurationBroadcastReciever, configurationIntentFilter);
        
        IntentFilter orderIntentFilter = new IntentFilter("pl.dordero.spedycja.ADDED_ORDER");
        orderBroadcastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Expects the sender to put a serializable Order under this extra key; the order
                // itself is handed on for the dialog.
                Order order = (Order) intent.getExtras().get("pl.dordero.spedycja.ORDER");
                log.debug("Recieved order: " + order._id);

                MainActivity.this.onNewOrderAdded(order);
            }
        };
        getApplicationContext().registerReceiver(orderBroadcastReciever, orderIntentFilter);
        
        IntentFilter roadStatusIntentFilter = new IntentFilter("pl.dordero.spedycja.ROAD_STATUS");
        // Each road status broadcast triggers a full reload from the DataStore rather than using
        // data from the intent.
        roadStatusBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                refreshRoadStatusActivity();
            }
        };
        getApplicationContext().registerReceiver(roadStatusBroadcastReceiver, roadStatusIntentFilter);
        
        IntentFilter chatIntentFilter = new IntentFilter("pl.dordero.spedycja.CHAT_STARTED");
        // Opens or selects the tab for the chat named by the CHAT_ID extra.
        chatBroadcastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String chatId = (String) intent.getExtras().get("pl.dordero.spedycja.CHAT_ID");
                log.debug("Started chat: " + chatId);

                MainActivity.this.onNewChatStarted(chatId);
                // When the broadcast is sent as ordered, this keeps lower-priority receivers from
                // also handling the started chat.
                abortBroadcast();
            }
        };
        getApplicationContext().registerReceiver(chatBroadcastReciever, chatIntentFilter);
        
        // Open menu button
        ImageView menuButton = (ImageView)findViewById(R.id.menu_status_bar_button);
        // The status bar image is the visible way to reach the options menu.
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openOptionsMenu();
            }
        });

        // Loads road statuses off the UI thread; the status tab is only added once the load finds
        // at least one status.
        new RoadStatusesLoadTask().execute();
    }

    
    @Override
    protected void onResume() {
        super.onResume();
        // Embedded activities only see lifecycle events that the host forwards, so each callback
        // here passes its event on to the manager.
        mLocalActivityManager.dispatchResume();
        
        // Re-applied on every resume so the window follows the stored setting even if it changed
        // while this screen was hidden.
        if (KeepScreenOnManager.getInstanceForContext(getApplicationContext()).isKeepOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The manager bundles the states of all embedded activities, nested under STATES_KEY and
        // read back in onCreate.
        Bundle state = mLocalActivityManager.saveInstanceState();
        if (state != null)
            outState.putBundle(STATES_KEY, state);
        
        outState.putInt(SELECTED_TAB, mTabHost.getCurrentTab());
        
        // Orders Activities save restore
        OrdersActivityGroup ordersActivityGroup = (OrdersActivityGroup) mLocalActivityManager.getActivity(ordersTabTag);
        // Exactly one of the three order sub-screens can be current, so each block writes its real
        // IDs or -1 markers; for example, with "OrderLoadMap" current, displayedOrderDetailsId and
        // displayedStatusOrderDetailsId become -1 and the four map IDs are saved.
        if (ordersActivityGroup == null || ordersActivityGroup.getLocalActivityManager().getCurrentId() == null || !ordersActivityGroup.getLocalActivityManager().getCurrentId().equals("OrderDetails")) {
            outState.putLong("displayedOrderDetailsId", -1);
        } else {
            long orderId = ordersActivityGroup.getLocalActivityManager().getCurrentActivity().getIntent().getExtras().getLong("orderId");
            outState.putLong("displayedOrderDetailsId", orderId);
        }

        // The map screen needs four IDs read from its own launch intent: the parent order whose
        // details sit beneath it, plus the order, load and unload it shows.
        if (ordersActivityGroup == null || ordersActivityGroup.getLocalActivityManager().getCurrentId() == null || !ordersActivityGroup.getLocalActivityManager().getCurrentId().equals("OrderLoadMap")) {
            outState.putLong("displayedMapParentOrderDetailsId", -1);
            outState.putLong("displayedMapOrderDetailsId", -1);
            outState.putLong("displayedMapLoadDetailsId", -1);
            outState.putLong("displayedMapUnloadDetailsId", -1);
        } else {
            long orderId = ordersActivityGroup.getLocalActivityManager().getCurrentActivity().getIntent().getExtras().getLong("parentOrderId");
            long mapOrderId = ordersActivityGroup.getLocalActivityManager().getCurrentActivity().getIntent().getExtras().getLong("orderId");
            long mapLoadId = ordersActivityGroup.getLocalActivityManager().getCurrentActivity().getIntent().getExtras().getLong("loadId");
            long mapUnloadId = ordersActivityGroup.getLocalActivityManager().getCurrentActivity().getIntent().getExtras().getLong("unloadId");
            outState.putLong("displayedMapParentOrderDetailsId", orderId);
            outState.putLong("displayedMapOrderDetailsId", mapOrderId);
            outState.putLong("displayedMapLoadDetailsId", mapLoadId);
            outState.putLong("displayedMapUnloadDetailsId", mapUnloadId);
        }
        
        // For the order status screen, its own in-progress navigation (parent status and current
        // data) is saved too, so the screen can reopen at the same step.
        if (ordersActivityGroup == null || ordersActivityGroup.getLocalActivityManager().getCurrentId() == null || !ordersActivityGroup.getLocalActivityManager().getCurrentId().equals("OrderStatus")) {
            outState.putLong("displayedStatusOrderDetailsId", -1);
        } else {
            long orderId = ordersActivityGroup.getLocalActivityManager().getCurrentActivity().getIntent().getExtras().getLong("orderId");
            outState.putLong("displayedStatusOrderDetailsId", orderId);
            
            OrderStatusActivity statusActivity = (OrderStatusActivity) ordersActivityGroup.getLocalActivityManager().getCurrentActivity();
            if (statusActivity != null) {
                outState.putLong("parentOrderStatusId", statusActivity.parentRoadStatusId);
                outState.putSerializable("currentOrderStatusData", statusActivity.getCurrentData());
            }
        }
        
        // Save states of Road Status
        if (statusTabTag != null) {
            // The status tab's current position is taken straight from the live StatusActivity,
            // not from this class's fields, so it reflects navigation done inside the tab.
            StatusActivity statusActivity = (StatusActivity) mLocalActivityManager.getActivity(statusTabTag);
            if (statusActivity != null) {
                outState.putLong("parentRoadStatusId", statusActivity.parentRoadStatusId);
                outState.putSerializable("currentRoadStatusData", statusActivity.getCurrentData());
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // TabHost ignores an index outside the current tab count, so if the saved tab is a chat or
        // status tab not yet rebuilt, this has no effect and the index is applied again after chat
        // tabs reopen or the status tab is added.
        lastSelectedTab = savedInstanceState.getInt(SELECTED_TAB);
        mTabHost.setCurrentTab(lastSelectedTab);

        // Orders Activities save restore
        if (savedInstanceState.getLong("displayedOrderDetailsId") != -1) {
            // Each saved sub-screen is rebuilt as a stack through the orders group: details are
            // started first and the map or status screen on top, so going back from the restored
            // screen lands on that order's details.
            Intent intent = new Intent(getApplicationContext(), OrderDetailsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("orderId", savedInstanceState.getLong("displayedOrderDetailsId"));
            intent.putExtras(bundle);
            
            // With orders disabled there is no group under this tag, and the restore is skipped.
            OrdersActivityGroup ordersActivityGroup = (OrdersActivityGroup) mLocalActivityManager.getActivity(ordersTabTag);
            if (ordersActivityGroup != null) {
                ordersActivityGroup.startChildActivity("OrderDetails", intent);
            }
        }
        // The map case reopens details for the parent order, not for the order the map shows.
        if (savedInstanceState.getLong("displayedMapParentOrderDetailsId") != -1) {
            Intent intent = new Intent(getApplicationContext(), OrderDetailsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("orderId", savedInstanceState.getLong("displayedMapParentOrderDetailsId"));
            intent.putExtras(bundle);

            OrdersActivityGroup ordersActivityGroup = (OrdersActivityGroup) mLocalActivityManager.getActivity(ordersTabTag);
            if (ordersActivityGroup != null) {
                ordersActivityGroup.startChildActivity("OrderDetails", intent);
            }

            Intent mapIntent = new Intent(getApplicationContext(), OrderLoadMapActivity.class);
            Bundle mapBundle = new Bundle();
            mapBundle.putLong("parentOrderId", savedInstanceState.getLong("displayedMapParentOrderDetailsId"));
            mapBundle.putLong("orderId", savedInstanceState.getLong("displayedMapOrderDetailsId"));
            mapBundle.putLong("loadId", savedInstanceState.getLong("displayedMapLoadDetailsId"));
            mapBundle.putLong("unloadId", savedInstanceState.getLong("displayedMapUnloadDetailsId"));
            mapIntent.putExtras(mapBundle);
            
            if (ordersActivityGroup != null) {
                ordersActivityGroup.startChildActivity("OrderLoadMap", mapIntent);
            }
        }
        if (savedInstanceState.getLong("displayedStatusOrderDetailsId") != -1) {
            Intent intent = new Intent(getApplicationContext(), OrderDetailsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("orderId", savedInstanceState.getLong("displayedStatusOrderDetailsId"));
            intent.putExtras(bundle);

            OrdersActivityGroup ordersActivityGroup = (OrdersActivityGroup) mLocalActivityManager.getActivity(ordersTabTag);
            if (ordersActivityGroup != null) {
                ordersActivityGroup.startChildActivity("OrderDetails", intent);
            }

            // The saved order status data goes out under the same extra names the road status tab
            // uses, so OrderStatusActivity can resume at the saved step.
            Intent statusIntent = new Intent(getApplicationContext(), OrderStatusActivity.class);
            Bundle statusBundle = new Bundle();
            statusBundle.putLong("orderId", savedInstanceState.getLong("displayedStatusOrderDetailsId"));
            statusBundle.putLong("parentRoadStatusId", savedInstanceState.getLong("parentOrderStatusId"));
            statusBundle.putSerializable("currentRoadStatusData", savedInstanceState.getSerializable("currentOrderStatusData"));
            statusIntent.putExtras(statusBundle);

            if (ordersActivityGroup != null) {
                ordersActivityGroup.startChildActivity("OrderStatus", statusIntent);
            }
        }
        
        // Restore states of Road Status
        if (savedInstanceState.getLong("parentRoadStatusId") != -1 && savedInstanceState.getSerializable("currentRoadStatusData")  != null) {
            // Only stored in fields here; they reach StatusActivity when the load task builds the
            // status tab, provided the tab has not been built yet.
            parentRoadStatusId = savedInstanceState.getLong("parentRoadStatusId");
            currentRoadStatusData = (RoadStatus)savedInstanceState.getSerializable("currentRoadStatusData");
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Passing isFinishing lets the manager know whether the embedded activities are being
        // paused for good.
        mLocalActivityManager.dispatchPause(isFinishing());
    }

    @Override
    protected void onStop() {
        super.onStop();
        mLocalActivityManager.dispatchStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Embedded activities are destroyed before the receivers go, so none of them outlives the
        // host.
        mLocalActivityManager.dispatchDestroy(isFinishing());
        
        // Each receiver is unregistered on the application context it was registered with in
        // onCreate.
        getApplicationContext().unregisterReceiver(configurationBroadcastReciever);
        getApplicationContext().unregisterReceiver(orderBroadcastReciever);
        getApplicationContext().unregisterReceiver(chatBroadcastReciever);
        getApplicationContext().unregisterReceiver(roadStatusBroadcastReceiver);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Overridden so the footer label is looked up whenever a layout is set, and filled at once
        // if the inherited connection service is already bound.
        statusTextView = (TextView)findViewById(R.id.footer_status_value);
        if (statusTextView != null && connectionService != null) {
            updateFooterStatusBar(connectionService.status());
        }
    }
    
    private void setupTabHost() {
        mTabHost = (ExtendedTabHost) findViewById(android.R.id.tabhost);
        // A TabHost whose tab content is given as intents must be set up with the activity manager
        // that will run them.
        mTabHost.setup(mLocalActivityManager);
    }
    
    private void setupTab(final Intent intent, final String tag, final String label, final int index) {
        View tabview = createTabView(mTabHost.getContext(), label);

        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
        // -1 appends the tab at the end; any other index inserts it at that position through
        // ExtendedTabHost.
        if (index == -1) {
            mTabHost.addTab(tabSpec);
        } else {
            mTabHost.addTabAtIndex(tabSpec, index);
        }
    }

    private static View createTabView(final Context context, final String text) {
        // Each tab gets its own inflated indicator view with the label set on it; no parent is
        // given because the TabHost attaches it.
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    private void onNewOrderAdded(final Order order) {
        // Reads the orders setting at the moment the order arrives, so an order received while
        // orders are disabled shows no dialog.
        runOnUiThread(new Runnable() {
            public void run() {
                SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.dordero_spedycja_prefs), Context.MODE_PRIVATE);
                boolean ordersEnabled = prefs.getBoolean(getResources().getString(R.string.prefs_orders_enabled_id), false);
                if (ordersEnabled) {
                    // The dialog uses the current tab content's context rather than this host's.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mTabHost.getCurrentTabView().getContext());
                    // Not cancelable, so the user has to answer yes or no.
                    builder.setMessage(getString(R.string.new_order_label))
                           .setCancelable(false)
                           .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                   dialog.dismiss();
                                   OrdersActivityGroup ordersActivityGroup = (OrdersActivityGroup) mLocalActivityManager.getActivity(ordersTabTag);
                                   if (ordersActivityGroup == null) {
                                       log.error("First activity should always be OrdersActivityGroup instance");
                                       return;
                                   }
                                   // If order details are already showing in the orders tab and
                                   // that tab is visible, the old details are popped first so the
                                   // new order replaces them instead of stacking on top.
                                   if (ordersActivityGroup.getCurrentActivity() instanceof OrderDetailsActivity) {
                                       if (mTabHost.getCurrentTab() == 0) {
                                           ordersActivityGroup.onBackPressed();
                                       }
                                   }
                                   Intent intent = new Intent(ordersActivityGroup, OrderDetailsActivity.class);
                                   Bundle bundle = new Bundle();
                                   bundle.putLong("orderId", order._id);
                                   intent.putExtras(bundle);
                                   ordersActivityGroup.startChildActivity("OrderDetails", intent);
                                   // Index 0 is where onCreate inserts the orders tab.
                                   mTabHost.setCurrentTab(0);
                               }
                           }) .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                   dialog.cancel();
                               }
                           });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

    private void onNewChatStarted(final String chatId) {
        runOnUiThread(new Runnable() {
            public void run() {
                // A chat ID with no matching chat in the communication manager is ignored.
                Chat chat = connectionService.getChatCommunicationManager().getChat(chatId);
                if (chat != null) {
                    openChatTab(chat);
                }
            }
        });
    }
    
    @Override
    public void onConnectionServiceConnected() {
        super.onConnectionServiceConnected();
        
        // The status is shown first, then a recorded last error, if any, overwrites it, so an
        // error stays visible after reconnecting.
        updateFooterStatusBar(connectionService.status());
        if (connectionService.lastError() != null) {
            updateFooterStatusBarError(connectionService.lastError());
        }
        
        runOnUiThread(new Runnable() {
            public void run() {
                // Reopens a tab for each chat the service still has open; openChatTab skips chats
                // already in openedChats, so a repeated connection adds no duplicate tabs.
                if (connectionService.getChatCommunicationManager() != null) {
                    for (Chat chat : connectionService.getChatCommunicationManager().getOpenChats()) {
                        openChatTab(chat);
                    }
                    // Re-applies the restored tab now that chat tabs exist, since the saved index
                    // may point at one of them.
                    mTabHost.setCurrentTab(lastSelectedTab);
                }
            }
        });
    }
    
    /**
     * Does nothing when chat is disabled in preferences; otherwise it selects the chat's existing
     * tab or creates one and selects it, so a newly started chat takes focus.
     */
    private void openChatTab(Chat chat) {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.dordero_spedycja_prefs), Context.MODE_PRIVATE);
        boolean chatEnabled = prefs.getBoolean(getResources().getString(R.string.prefs_chat_enabled_id), true);
        if (chatEnabled) {
            // Keyed by thread ID, so two chats with the same participant still get separate tabs.
            if (openedChats.containsKey(chat.getThreadID())) {
                String tabSeed = openedChats.get(chat.getThreadID());
                mTabHost.setCurrentTabByTag(tabSeed);
            } else {
                String tabSeed = getNextTabTagSeed();
                openedChats.put(chat.getThreadID(), tabSeed);

                Intent intent = new Intent().setClass(getApplicationContext(), ChatActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("chatId", chat.getThreadID());
                intent.putExtras(bundle);

                // Labels the tab with the name part of the participant's address as parsed by
                // Smack's StringUtils, falling back to the full participant string when that
                // returns null.
                String tabName = StringUtils.parseName(chat.getParticipant());
                if (tabName == null) {
                    tabName = chat.getParticipant();
                }

                setupTab   (intent, tabSeed, tabName,        -1);
    
                // The new tab is selected by tag rather than index because chat tabs are appended
                // after a varying number of fixed tabs.
                mTabHost.setCurrentTabByTag(tabSeed);
            }
        }
    }
    
    /**
     * Only selects a chat that already has a tab; an unknown chat is ignored and no tab is
     * created.
     */
    public void setCurrentChat(Chat chat) {
        if (openedChats.containsKey(chat.getThreadID())) {
            String tabSeed = openedChats.get(chat.getThreadID());
            mTabHost.setCurrentTabByTag(tabSeed);
        }
    }
    
    /**
     * Removes both the tab and its openedChats entry, so reopening the same chat later creates a
     * fresh tab with a new tag.
     */
    public void closeChat(Chat chat) {
        if (!openedChats.containsKey(chat.getThreadID())) {
            log.debug("Unable to find chat to close");
            return;
        }
        
        String tabSeed = openedChats.get(chat.getThreadID());
        mTabHost.removeTabByTag(tabSeed);
        openedChats.remove(chat.getThreadID());
    }
    
    private void updateFooterStatusBar(ConnectionServiceStatus status) {
        if (statusTextView == null)
            return;
        
        // Each status sets a matching string and color; a status not listed leaves the label
        // unchanged.
        switch(status) {
            case CONNECTED: {
                int color = getResources().getColor(R.color.footer_status_connected);
                
                statusTextView.setText(R.string.footer_status_connected);
                statusTextView.setTextColor(color);
                break;
            }
            case CONNECTED_NOT_AUTHENTICATED: {
                int color = getResources().getColor(R.color.footer_status_not_authenticated);
                
                statusTextView.setText(R.string.footer_status_not_authenticated);
                statusTextView.setTextColor(color);
                break;
            }
            case CONNECTING: {
                int color = getResources().getColor(R.color.footer_status_connecting);
                
                statusTextView.setText(R.string.footer_status_connecting);
                statusTextView.setTextColor(color);
                break;
            }
            case DISCONNECTED: {
                int color = getResources().getColor(R.color.footer_status_disconnected);
                
                statusTextView.setText(R.string.footer_status_disconnected);
                statusTextView.setTextColor(color);
                break;
            }
        }
    }
    
    private void updateFooterStatusBarError(ConnectionServiceError error) {
        if (statusTextView == null)
            return;
        
        // Only authentication failures get their own message; every other error shows the generic
        // error text and color.
        switch(error) {
            case AUTHENTICATION_ERROR: {
                int color = getResources().getColor(R.color.footer_error_authentication);
                
                statusTextView.setText(R.string.footer_error_authentication);
                statusTextView.setTextColor(color);
                break;
            }
            default: {
                int color = getResources().getColor(R.color.footer_error_generic);

                statusTextView.setText(R.string.footer_error_generic);
                statusTextView.setTextColor(color);
                break;
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }
    
    /**
     * Menu titles name the action a tap will take, so while the screen is kept on the item offers
     * to allow dimming, and while sounds play it offers to stop them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (KeepScreenOnManager.getInstanceForContext(getApplicationContext()).isKeepOn()) {
            menu.findItem(R.id.menu_toggle_dim).setTitle(getResources().getString(R.string.menu_do_dim));
        } else {
            menu.findItem(R.id.menu_toggle_dim).setTitle(getResources().getString(R.string.menu_do_not_dim));
        }
        
        if (RingtoneObserver.getInstanceForContext(getApplicationContext()).shouldPlayNotification()) {
            menu.findItem(R.id.menu_toggle_sound).setTitle(getResources().getString(R.string.menu_do_not_play));
        } else {
            menu.findItem(R.id.menu_toggle_sound).setTitle(getResources().getString(R.string.menu_play));
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Every item, including unrecognized ones, is reported as handled by returning true.
        switch(id) {
            case R.id.menu_finish:
                // Stops the connection service, then brings the home screen forward and finishes.
                ConnectionServiceManager.stopService(this);
                
                // this will close the app
                Intent i = new Intent();
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                startActivity(i);
                finish();
                
                break;
            case R.id.menu_disconnect:
                // Disconnecting stops the service and sends the user back to the login screen,
                // closing this one.
                ConnectionServiceManager.stopService(this);
                
                Intent login = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(login);
                finish();
                
                break;
            case R.id.menu_toggle_dim:
                KeepScreenOnManager keepScreenOnManager = KeepScreenOnManager.getInstanceForContext(getApplicationContext());
                
                // Changes the window flag at once and stores the new setting, so onCreate and
                // onResume keep it.
                if (keepScreenOnManager.isKeepOn()) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    keepScreenOnManager.setKeepOn(false);
                } else {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    keepScreenOnManager.setKeepOn(true);
                }
                break;
            // Flips the notification sound setting held by the RingtoneObserver instance.
            case R.id.menu_toggle_sound:
                if (RingtoneObserver.getInstanceForContext(getApplicationContext()).shouldPlayNotification()) {
                    RingtoneObserver.getInstanceForContext(getApplicationContext()).setShouldPlayNotification(false);
                } else {
                    RingtoneObserver.getInstanceForContext(getApplicationContext()).setShouldPlayNotification(true);
                }
                break;
            // Only switches to the operator chat when it already has a tab; it does not open one.
            case R.id.menu_operator_chat:
                if (connectionService.getChatCommunicationManager() != null) {
                    Chat chat = connectionService.getChatCommunicationManager().getOperatorChat();
                    if (openedChats.containsKey(chat.getThreadID())) {
                        String tabSeed = openedChats.get(chat.getThreadID());
                        mTabHost.setCurrentTabByTag(tabSeed);
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void connectionStatusChanged(final ConnectionServiceStatus status) {
        // Status and error callbacks reach the footer through runOnUiThread so the TextView is
        // only touched on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                updateFooterStatusBar(status);
            }
        });
    }

    @Override
    public void connectionError(final ConnectionServiceError error) {
        runOnUiThread(new Runnable() {
            public void run() {
                updateFooterStatusBarError(error);
            }
        });
    }

    /**
     * Starts a new load on each call; the isDisplayingStatuses latch keeps repeated loads from
     * adding the tab again.
     */
    private void refreshRoadStatusActivity() {
        new RoadStatusesLoadTask().execute();
    }
    
    class RoadStatusesLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... unused) {
            // Reads all road statuses ordered by ID into the shared field; returning null only
            // marks completion.
            DataStore dataStore = DataStore.instanceForContext(getApplicationContext());
            roadStatuses = dataStore.findAllRoadStatusesOrderById();
            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            // An empty list leaves the status tab absent and the latch unset, so a later road
            // status broadcast can still add it.
            if (roadStatuses.size() > 0) {
                if (!isDisplayingStatuses) {
                    // The latch is set before the statuses preference is checked, so with statuses
                    // disabled this activity does not try to add the tab again.
                    isDisplayingStatuses = true;
                    Intent statusesIntent = new Intent().setClass(getApplicationContext(), StatusActivity.class);
                    statusesIntent.putExtra("parentRoadStatusId", parentRoadStatusId);
                    statusesIntent.putExtra("currentRoadStatusData", currentRoadStatusData);
                    
                    // Statuses default to disabled.
                    SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.dordero_spedycja_prefs), Context.MODE_PRIVATE);
                    boolean statusesEnabled = prefs.getBoolean(getResources().getString(R.string.prefs_statuses_enabled_id), false);
                    if (statusesEnabled) {
                        String tabName = getString(R.string.tab_statuses);

                        // Reuses an already allocated tag so saved-state lookups keep pointing at
                        // the same tab.
                        if (statusTabTag == null) {
                            statusTabTag = getNextTabTagSeed();
                        }
                        // Inserted at index 1, right after the orders tab.
                        setupTab   (statusesIntent, statusTabTag, tabName,        1);
                        
                        // Re-applies the restored index now that the status tab exists, since the
                        // saved tab may have been this one or a tab after it.
                        if (lastSelectedTab != -1) {
                            mTabHost.setCurrentTab(lastSelectedTab);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Results of requests started from embedded activities come back to this host, so they are
     * sent by request code to the child that made them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1-3 come from the road status tab, 101-103 from the order status screen
        if (requestCode == StatusActivity.IMAGE_CHOOSER_ID || requestCode == StatusActivity.IMAGE_PHOTO_TAKE_ID || requestCode == StatusActivity.SIGNATURE_TAKE) {
            // Looked up by the status tab's tag; nothing is forwarded when no StatusActivity is
            // found.
            StatusActivity statusActivity = (StatusActivity) mLocalActivityManager.getActivity(statusTabTag);
            if (statusActivity != null) {
                statusActivity.forwardedOnActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == OrderStatusActivity.ORDERS_IMAGE_CHOOSER_ID || requestCode == OrderStatusActivity.ORDERS_IMAGE_PHOTO_TAKE_ID || requestCode == OrderStatusActivity.ORDERS_SIGNATURE_TAKE) {
            // The order status screen is a child of the orders group, so the result goes to
            // whatever that group shows now.
            OrdersActivityGroup ordersActivityGroup = (OrdersActivityGroup) mLocalActivityManager.getActivity(ordersTabTag);
            OrderStatusActivity statusActivity = (OrderStatusActivity) ordersActivityGroup.getLocalActivityManager().getCurrentActivity();
            if (statusActivity != null) {
                statusActivity.forwardedOnActivityResult(requestCode, resultCode, data);
            }
        }
    }
    
    /**
     * Copies the app's database file from the data directory to the external storage root under a
     * fixed name, only when external storage is writable.
     */
    protected void copyDbToSdcard() {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                String currentDBPath = "//data//pl.dordero.spedycja//databases//dordero.db";
                String backupDBPath = "dordero-spedycja.db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                // The whole file is copied in one channel transfer from offset 0 for the source's
                // full size.
                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                // Shows where the copy was written; the catch below shows the exception text in a
                // toast instead.
                Toast.makeText(getBaseContext(), backupDB.toString(), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }
    
}
