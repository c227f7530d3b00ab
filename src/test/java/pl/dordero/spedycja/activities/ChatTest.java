/*
 * Drives chat end to end against the local XMPP server. setUp brings the driver to a connected
 * main screen and connects an operator peer, and tearDown disconnects it. Tests reach the tab
 * host's fields directly and read list rows by asking adapters for fresh views.
 */
package pl.dordero.spedycja.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import pl.dordero.spedycja.Android;
import pl.dordero.spedycja.Peer;
import pl.dordero.spedycja.R;
import pl.dordero.spedycja.model.ChatMessage;
import pl.dordero.spedycja.model.DataStore;

/** Jobs 14 and 15: chats with a person, and the chat history. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private Peer operator;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Android.install();
        main = Peer.driverLoggedIn();
        operator = new Peer("operator");
    }

    @After
    public void tearDown() {
        operator.close();
    }

    private android.app.Activity currentTab() {
        // A tab's content is a child activity of the main screen's local activity manager, looked
        // up by the tab's tag.
        return main.mLocalActivityManager.getActivity(main.mTabHost.getCurrentTabTag());
    }

    private ListView chatList() {
        return (ListView) currentTab().findViewById(R.id.chat_list_view);
    }

    private String row(ListView list, int position, int id) {
        // Builds a new row view from the adapter instead of reading on-screen children, which may
        // not be laid out under Robolectric.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void messageFromAPersonOpensItsTabAndTheDriverAnswers() throws Exception {
        Peer dispatcher = new Peer("dispatcher");
        // A protocol ack from the dispatcher arrives first. The tab count of 2 checked below shows
        // that it opened no chat tab.
        dispatcher.send("<dordero_message type=\"ack\"><msg_id>SRV-1</msg_id><ack_msg_id>X</ack_msg_id></dordero_message>");
        dispatcher.close();
        operator.send("Hello driver");
        // Opening the tab and filling its list happen asynchronously, so the test waits for a chat
        // tab with one row.
        assertTrue(Android.runUntil(() -> currentTab() instanceof ChatActivity && chatList().getAdapter() != null
                && chatList().getAdapter().getCount() == 1, 10000));
        assertEquals(2, main.mTabHost.getTabWidget().getTabCount());
        assertEquals("operator", ((TextView) main.mTabHost.getCurrentTabView().findViewById(R.id.tabsText)).getText().toString());
        assertEquals("Hello driver", row(chatList(), 0, R.id.chat_body));

        ((EditText) currentTab().findViewById(R.id.send_text_input)).setText("On my way");
        currentTab().findViewById(R.id.send_button).performClick();
        // The reply must reach the operator through the server, and its row must start with the
        // driver's bare name.
        assertNotNull(operator.await("On my way"));
        assertTrue(row(chatList(), 1, R.id.chat_user_jid_and_date).startsWith("driver / "));

        operator.send("Thanks");
        assertTrue(Android.runUntil(() -> chatList().getAdapter().getCount() == 3, 10000));
        assertEquals(2, main.mTabHost.getTabWidget().getTabCount());
        // Three messages are stored: two from the operator and the driver's reply. The ack is not
        // counted among them.
        assertEquals(3, DataStore.instanceForContext(RuntimeEnvironment.getApplication())
                .listChatMessagesWithLimit(10).size());

        // Closing the tab must also end the chat in the service, so no open chats remain.
        currentTab().findViewById(R.id.close_button).performClick();
        Android.run(300);
        assertEquals(1, main.mTabHost.getTabWidget().getTabCount());
        assertTrue(Android.service().getChatCommunicationManager().getOpenChats().isEmpty());
    }

    @Test
    public void menuOperatorChatSwitchesToTheOperatorsTab() {
        // The item is used twice. First it opens the operator's chat; later, from the first tab,
        // it must switch back to that same tab instead of opening another.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_operator_chat));
        assertTrue(Android.runUntil(() -> currentTab() instanceof ChatActivity, 10000));
        String operatorTab = main.mTabHost.getCurrentTabTag();
        main.mTabHost.setCurrentTab(0);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_operator_chat));
        assertEquals(operatorTab, main.mTabHost.getCurrentTabTag());
        operator.send("Seen your menu");
        assertTrue(Android.runUntil(() -> chatList().getAdapter() != null && chatList().getAdapter().getCount() == 1, 10000));
        assertEquals(2, main.mTabHost.getTabWidget().getTabCount());
    }

    @Test
    public void historyListsThePeopleTogglesFullHistoryAndOpensAChat() throws Exception {
        operator.send("Hello driver");
        assertTrue(Android.runUntil(() -> currentTab() instanceof ChatActivity && chatList().getAdapter() != null, 10000));
        // Kept to check at the end that the list from before the relaunch gets no new rows.
        ListView beforeRestart = chatList();
        Peer dispatcher = new Peer("dispatcher");
        // The dispatcher sends a configuration built from OrdersTest's template before the main
        // screen is launched again, which must then show two tabs again.
        dispatcher.send(String.format(OrdersTest.CONFIGURATION, "C1", 1));
        main = Android.launchUntil(MainActivity.class, 10000);
        dispatcher.close();
        assertTrue(Android.runUntil(() -> main.mTabHost.getTabWidget().getTabCount() == 2, 10000));
        main.mTabHost.setCurrentTab(1);
        String operatorTab = main.mTabHost.getCurrentTabTag();
        main.mTabHost.setCurrentTab(0);
        ChatHistoryActivity history = (ChatHistoryActivity) currentTab();

        ((ToggleButton) history.findViewById(R.id.chat_show_all_toggle)).performClick();
        ListView all = (ListView) history.findViewById(R.id.chat_full_history_list_view);
        assertTrue(Android.runUntil(() -> all.getAdapter() != null && all.getAdapter().getCount() == 1, 5000));
        assertTrue(main.getSharedPreferences("spedycja_prefs", 0).getBoolean("full_history_mode", false));

        ((ToggleButton) history.findViewById(R.id.chat_show_all_toggle)).performClick();
        ListView people = (ListView) history.findViewById(R.id.chat_history_view);
        assertTrue(Android.runUntil(() -> people.getAdapter() != null && people.getAdapter().getCount() == 1, 5000));
        assertEquals("operator", row(people, 0, R.id.chat_history_jid));

        people.getAdapter().getView(0, null, people).performClick();
        assertTrue(Android.runUntil(() -> operatorTab.equals(main.mTabHost.getCurrentTabTag()), 10000));
        // Exactly two CHAT_STARTED broadcasts are expected so far, each limited to the app's own
        // package.
        List<Intent> chatStarted = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "pl.dordero.spedycja.CHAT_STARTED".equals(intent.getAction())).collect(Collectors.toList());
        assertEquals(2, chatStarted.size());
        assertTrue(chatStarted.stream().allMatch(intent -> "pl.dordero.spedycja".equals(intent.getPackage())));

        operator.send("Again");
        assertTrue(Android.runUntil(() -> chatList().getAdapter().getCount() == 2, 10000));
        // Only the current chat activity's list receives the new message.
        assertEquals(1, beforeRestart.getAdapter().getCount());
    }

    @Test
    public void fromAHundredMessagesOnALoadMoreRowLoadsAHundredMore() {
        DataStore store = DataStore.instanceForContext(RuntimeEnvironment.getApplication());
        // Stores 150 operator messages one second apart in timestamp order, so message i is the
        // i-th oldest.
        for (int i = 0; i < 150; i++) {
            ChatMessage message = new ChatMessage();
            message.messageFrom = "operator@localhost";
            message.messageTo = "driver@localhost";
            message.messageBody = "message " + i;
            message.timestamp = new Date(1000000L + i * 1000L);
            store.insertChatMessage(message);
        }
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_operator_chat));
        // 101 rows: the newest hundred, messages 50 to 149, after the load-more row at position 0.
        assertTrue(Android.runUntil(() -> currentTab() instanceof ChatActivity && chatList().getAdapter() != null
                && chatList().getAdapter().getCount() == 101, 10000));
        assertEquals("message 50", row(chatList(), 1, R.id.chat_body));
        View loadMore = chatList().getAdapter().getView(0, null, chatList());
        assertEquals("Load more", ((TextView) loadMore.findViewById(R.id.chat_load_more_label)).getText().toString());
        loadMore.performClick();
        // Load more adds the remaining fifty, giving 151 rows, with message 0 first after the
        // load-more row.
        assertTrue(Android.runUntil(() -> chatList().getAdapter().getCount() == 151, 10000));
        assertEquals("message 0", row(chatList(), 1, R.id.chat_body));
        // Offsets count back from the newest message while results come oldest first. Limit 10 at
        // offset 0 gives messages 140 to 149, so item 9 is 149. Offset 140 leaves only ten
        // messages for a limit of 20.
        assertEquals("message 149", store.listChatMessagesByParticipantWithLimitAndOffsetOrderByTimestamp("operator@localhost", 10, 0).get(9).messageBody);
        assertEquals(10, store.listChatMessagesByParticipantWithLimitAndOffsetOrderByTimestamp("operator@localhost", 20, 140).size());
    }
}
