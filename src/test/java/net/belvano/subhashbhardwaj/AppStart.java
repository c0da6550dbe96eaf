/*
 * Runs the launch path under Robolectric and prints what each screen shows, with no assertions. It
 * resolves the launcher activity, builds Splash and waits until it finishes, then prints the
 * activity it started. It then builds IbWebViewer on its own and waits for the installation to get
 * an objectId. After printing the loaded URL and every button label, it advances the main looper
 * 15 seconds and waits for a dialog.
 */
package net.belvano.subhashbhardwaj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app from its launcher intent, with the stand-ins up, and prints what the screen
 * shows. Not part of the default test run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first activity answering the launcher intent; if none answers, it
        // throws and the run stops here.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        System.out.println("launcher: " + info.activityInfo.name);

        // setup() drives the activity through create, start and resume, so Splash's delayed start
        // is posted and its report task started.
        Activity splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
        print(splash);
        // Splash finishes either from its own 2000 ms delayed start or when the report ends it, so
        // waiting on isFinishing covers both.
        Robo.until(splash::isFinishing);
        System.out.println("after the install report:");
        print(splash);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("  opened next: " + (next == null ? "nothing" : next.getComponent().getClassName()));

        System.out.println("the main screen, started behind the licence check:");
        // Cleared so that the toast printed next comes from the main screen, not from Splash.
        ShadowToast.reset();
        IbWebViewer main = Robolectric.buildActivity(IbWebViewer.class).setup().get();
        Robo.until(() -> com.parse.ParseInstallation.getCurrentInstallation().getObjectId() != null);
        print(main);
        System.out.println("  loaded URL: " + shadowOf(main.webView).getLastLoadedUrl());
        List<String> labels = new ArrayList<>();
        collectButtons(main.rootLayout, labels);
        System.out.println("  menu buttons: " + labels);
        // Runs the main-looper tasks due in the next 15 seconds, then keeps waiting until some
        // dialog shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Robo.until(() -> Robo.dialog() != null);
        System.out.println("after the main screen's own install report:");
        print(main);
    }

    private static void print(Activity a) {
        System.out.println("  activity: " + a.getClass().getSimpleName() + (a.isFinishing() ? " (finishing)" : ""));
        System.out.println("  title: " + a.getTitle());
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        if (Robo.dialog() != null) System.out.println("  dialog: " + Robo.message());
    }

    /**
     * Walks the tree depth first in child order. A Button is also a TextView, so the cast holds,
     * and it is not a ViewGroup, so it adds no children.
     */
    private static void collectButtons(View v, List<String> out) {
        if (v instanceof Button) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectButtons(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
