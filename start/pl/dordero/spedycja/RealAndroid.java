/*
 * Each nested class is a Robolectric shadow; one with an empty body replaces no method, so the
 * framework's own code runs instead of Robolectric's default shadow for that class.
 */
package pl.dordero.spedycja;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric replaces TabHost, its TabSpec and ActivityGroup.getCurrentActivity with records of
 * the calls, and an embedded activity's getParent and finish with its own; these shadows, named in
 * robolectric.properties, let Android's own code of those run, as on a device.
 */
public class RealAndroid {

    /**
     * Extending ShadowViewGroup keeps the usual view-group shadow behaviour while TabHost's own
     * methods run.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Android's own check wants the system context, which Robolectric has none of. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Always false, so no intent is treated as an SDK sandbox activity intent and the
            // check needing the system context is skipped.
            return false;
        }
    }

    @Implements(Activity.class)
    public static class RealChildActivity extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected Activity getParent() {
            // Reads Activity's private mParent, set for an activity embedded in a group and null
            // for a top-level one.
            return ReflectionHelpers.getField(activity, "mParent");
        }

        @Implementation
        protected void finish() {
            // An embedded activity leaves the finishing to its parent's finishFromChild; a
            // top-level one uses ShadowActivity's finish.
            if (getParent() != null) {
                getParent().finishFromChild(activity);
            } else {
                super.finish();
            }
        }
    }

    /**
     * Inherits the child-activity behaviour and implements no getCurrentActivity, so
     * ActivityGroup's own version runs.
     */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends RealChildActivity {
    }
}
