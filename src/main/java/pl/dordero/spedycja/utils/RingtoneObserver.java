/*
 * Plays the device's default notification sound when chat messages or non-acknowledgement Dordero
 * messages arrive, provided the play-sound preference is on. It is a singleton whose context is
 * held in a static field, set by the first getInstanceForContext call. As a chat manager listener,
 * it registers itself on every chat created, so each chat's incoming messages reach
 * processMessage. The preference lives in the app's private shared preferences under the
 * prefs_play_sound key and defaults to true.
 */
package pl.dordero.spedycja.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import org.jivesoftware.smack.packet.Message;

import pl.dordero.spedycja.R;
import pl.dordero.spedycja.background.ConnectionServiceError;
import pl.dordero.spedycja.background.ConnectionServiceObserver;
import pl.dordero.spedycja.background.ConnectionServiceStatus;
import pl.dordero.spedycja.chat.Chat;
import pl.dordero.spedycja.chat.ChatManagerListener;
import pl.dordero.spedycja.chat.ChatMessageListener;
import pl.dordero.spedycja.protocol.AckMessage;
import pl.dordero.spedycja.protocol.DorderoMessage;

public class RingtoneObserver implements ConnectionServiceObserver, ChatManagerListener, ChatMessageListener {

    /**
     * Static and assigned only by the single constructor call, so all methods use the first
     * caller's context.
     */
    private static Context context;

    private static RingtoneObserver instance;
    
    private RingtoneObserver(Context context) {
        RingtoneObserver.context = context;
    }

    public static synchronized RingtoneObserver getInstanceForContext(Context context) {
        if (instance == null) {
            instance = new RingtoneObserver(context);
        }
        return instance;
    }

    public void connectionStatusChanged(ConnectionServiceStatus status) {
        // nothing
    }

    public void connectionError(ConnectionServiceError error) {
        // nothing
    }

    public void dorderoMessageRecieved(DorderoMessage dorderoMessage) {
        // Acknowledgement messages arrive silently; every other Dordero message sounds.
        if (!(dorderoMessage instanceof AckMessage)) {
            playNotification();
        }
    }

    public boolean shouldPlayNotification() {
        final String APP_PREFS_NAME = context.getResources().getString(R.string.dordero_spedycja_prefs);
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so sound is on until the user turns it off.
        return prefs.getBoolean(context.getResources().getString(R.string.prefs_play_sound), true);
    }

    public void setShouldPlayNotification(boolean value) {
        final String APP_PREFS_NAME = context.getResources().getString(R.string.dordero_spedycja_prefs);
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(context.getString(R.string.prefs_play_sound), value);
        prefsEditor.commit();
    }

    private void playNotification() {
        if (shouldPlayNotification()) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // getRingtone can return null when no ringtone is available for the URI, hence the
            // check before play.
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            if (r != null) {
                r.play();
            }
        }
    }

    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        // Registering on each new chat, whether created locally or remotely, is what routes its
        // messages to processMessage.
        chat.addMessageListener(this);
    }

    @Override
    public void processMessage(Chat chat, Message message) {
        // Every processed message plays the sound, with no filtering by content.
        playNotification();
    }

    @Override
    public void deliverMessage(Chat chat, Message message) {
        // nothing
    }

    @Override
    public void sendMessage(Chat chat, Message message) {
        // nothing
    }
}
