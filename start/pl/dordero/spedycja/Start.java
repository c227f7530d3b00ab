/*
 * A single JUnit test used as a launcher: it installs the fake Android, launches the manifest's
 * launcher activity, optionally logs in, then alternates running the app and launching whatever it
 * starts until the time is up. It then reports the last launched screen and any showing dialog as
 * text, draws that screen to a PNG and destroys the service.
 */
package pl.dordero.spedycja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric: launches the manifest's launcher activity, types the login
 * and password given as -Dlogin and -Dpassword into the form and presses Login, follows the app
 * for -Dseconds, prints the visible texts and writes a PNG of the screen to -Dscreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Android.install();
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest has no launcher activity, which makes the next line throw
        // NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity current = Android.launch(launcher, launch);

        String login = System.getProperty("login");
        if (login != null) {
            // A missing -Dpassword is typed as an empty string.
            Android.login(current, login, System.getProperty("password", ""));
        }
        // The default of 10 seconds gives 10000 ms; a value that is not an integer throws
        // NumberFormatException.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "10"));
        while (System.currentTimeMillis() < end) {
            // Each pass runs the app for 200 ms and then launches at most one started activity,
            // which becomes the screen to report.
            Android.run(200);
            Activity next = Android.launchStarted();
            if (next != null) {
                current = next;
            }
        }

        System.out.println("Screen: " + current.getClass().getSimpleName());
        printTexts(current.getWindow().getDecorView());
        // Only the most recent dialog is considered, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }

        View screen = current.getWindow().getDecorView();
        // A fixed 480 by 800 pixel measure and layout gives the view tree a size before it is
        // drawn into a bitmap of the same size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String file = System.getProperty("screen", "target/screen.png");
        // PNG is lossless, so the quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        if (Android.service() != null) {
            Android.service().onDestroy();
        }
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped entirely.
        if (!view.isShown()) {
            return;
        }
        // EditText and Button extend TextView, so typed input and button labels are printed too;
        // empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
