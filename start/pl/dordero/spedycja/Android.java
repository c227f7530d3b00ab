/*
 * Stands in for the Android parts around Robolectric with static state shared by all callers: one
 * ConnectionServiceImpl controller with its binder, the connections already given that binder, and
 * the controllers of launched activities. install() must come first, since it clears this state
 * and the app's singletons for a fresh run. step() is the single pump that everything else drives:
 * it idles the main looper, destroys finished activities, handles service stops before starts,
 * connects new bindings and idles again. runUntil, run, launchUntil and launchStarted repeat it or
 * launch activities the app asked for.
 */
package pl.dordero.spedycja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import pl.dordero.spedycja.background.ConnectionServiceImpl;
import pl.dordero.spedycja.model.DataStore;
import pl.dordero.spedycja.utils.KeepScreenOnManager;
import pl.dordero.spedycja.utils.RingtoneObserver;

/**
 * Plays the part of Android that Robolectric leaves out: it creates the service that the app
 * started (and destroys it when the app stops it), hands the service's binder to the connections
 * that the app bound with flags 0, and launches the activities that the app started.
 */
public class Android {

    /**
     * The running service's controller; null until the first start request and again after a stop.
     */
    private static ServiceController<ConnectionServiceImpl> service;
    /**
     * What the service's onBind returned at creation; cleared together with the service.
     */
    private static IBinder binder;
    /**
     * Controllers of activities launched here, checked on every step so that a finishing one is
     * taken through pause, stop and destroy.
     */
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Compared by identity, so each connection object gets onServiceConnected exactly once per
     * service lifetime, whatever its equals does.
     */
    private static final Set<ServiceConnection> connected = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Called before the app runs: a bind then neither creates the service nor connects by itself,
     * as with Android's flags 0; the connection is kept for the binder to be handed to it.
     */
    public static void install() {
        // A service left by an earlier install gets its onDestroy called directly before the
        // fields are dropped.
        if (service != null) {
            try {
                service.get().onDestroy();
            } catch (IllegalArgumentException e) {
                // its receiver went with the previous application; the connection is closed
            }
        }
        // A new process: the app's singletons start empty.
        for (Class<?> type : new Class<?>[] { DataStore.class, RingtoneObserver.class, KeepScreenOnManager.class }) {
            try {
                // Each listed class must have a static field named instance; if one is missing,
                // setup stops with an IllegalStateException.
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Forgetting the old service, binder and connections means the next start request builds a
        // new service and every binding connects anew.
        service = null;
        binder = null;
        connected.clear();
        activities.clear();
        // Marking the service unbindable keeps Robolectric from connecting bindings itself,
        // leaving step() as the only place onServiceConnected is called.
        application().declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), ConnectionServiceImpl.class));
    }

    public static ConnectionServiceImpl service() {
        // Null whenever no start request has been handled since install or the last stop.
        return service == null ? null : service.get();
    }

    /** Runs the main looper and Android's part until the condition holds or the time is up. */
    public static boolean runUntil(BooleanSupplier condition, long millis) {
        // The condition is checked after each step and the clock only afterwards, so at least one
        // step always runs; with millis 500 it steps about every 20 ms until true or past 500 ms.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false, as a timeout does.
                return false;
            }
        }
    }

    public static void run(long millis) {
        // The condition is never true, so this always steps for the whole time and returns false.
        runUntil(() -> false, millis);
    }

    /** Types the login and password into the login form and presses Login, as a user would. */
    public static void login(Activity loginActivity, String login, String password) {
        ((EditText) loginActivity.findViewById(R.id.login_input)).setText(login);
        ((EditText) loginActivity.findViewById(R.id.password_input)).setText(password);
        // The click listener runs at once; whatever it posts or starts is handled at the next
        // step.
        loginActivity.findViewById(R.id.login_btn).performClick();
    }

    /** Follows the app, launching what it starts, until an activity of the type is launched. */
    public static <T extends Activity> T launchUntil(Class<T> type, long millis) {
        // A one-element array lets the lambda keep the latest launched activity between polls.
        Activity[] last = new Activity[1];
        runUntil(() -> {
            Activity next = launchStarted();
            if (next != null) {
                last[0] = next;
            }
            return type.isInstance(last[0]);
        }, millis);
        // Null if nothing was launched in time; if the latest launch is of another type, the cast
        // throws ClassCastException.
        return type.cast(last[0]);
    }

    /** Launches the activity that the app started last, if any; returns it or null. */
    public static Activity launchStarted() {
        // Each call takes one intent off Robolectric's record of started activities, so a start is
        // launched at most once.
        Intent intent = application().getNextStartedActivity();
        // Intents without an explicit component are dropped here, as no class can be chosen for
        // them.
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            // A class that is not an Activity makes asSubclass throw ClassCastException.
            return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates, starts and resumes the activity, and destroys it once it finishes. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, postCreate and resume and makes it
        // visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        // The step runs what the new activity posted and any service it started before it is
        // returned.
        step();
        return controller.get();
    }

    private static ShadowApplication application() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    private static void step() {
        // Idling first lets posted work call finish, startService or stopService before those are
        // checked below.
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            // Iterating over a copy lets finished controllers be removed during the loop.
            if (controller.get().isFinishing()) {
                activities.remove(controller);
                controller.pause().stop().destroy();
            }
        }
        ShadowApplication app = application();
        Intent intent;
        // Stops are drained before starts, so a stop and a start within one step end with a newly
        // created service; a stop with no service running is ignored.
        while ((intent = app.getNextStoppedService()) != null) {
            if (service != null) {
                service.destroy();
                service = null;
                binder = null;
                connected.clear();
            }
        }
        while ((intent = app.getNextStartedService()) != null) {
            if (service == null) {
                // Only the first start creates the service and asks it for its binder; later
                // starts reuse both and only deliver startCommand, always with flags 0 and start
                // id 1.
                service = Robolectric.buildService(ConnectionServiceImpl.class, intent).create();
                binder = service.get().onBind(intent);
            }
            service.startCommand(0, 1);
        }
        if (binder != null) {
            // The copy guards against callbacks that bind or unbind while looping; add() is false
            // for connections that already have the binder.
            for (ServiceConnection connection : new ArrayList<>(app.getBoundServiceConnections())) {
                if (connected.add(connection)) {
                    connection.onServiceConnected(new ComponentName(RuntimeEnvironment.getApplication(), ConnectionServiceImpl.class), binder);
                }
            }
        }
        // The second idle runs what the lifecycle and connection callbacks above posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
