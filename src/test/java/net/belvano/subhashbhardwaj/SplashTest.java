/*
 * Checks start-up against the local server, whose licence check refuses this app. Online, Splash
 * finishes with the NOT_FREE_APP_ALERT toast and starts nothing. Offline, it skips the report and
 * starts IbWebViewer within three seconds, unless back was pressed first. Online, IbWebViewer
 * shows a stop_message dialog that only its button closes, and that button finishes the screen;
 * offline, it shows nothing. Robo.offline marks Wi-Fi and mobile as disconnected before each
 * activity is built.
 */
package net.belvano.subhashbhardwaj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start and the install report, a licence check that the app server's stand-in refuses. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void launcherShowsRefusalAndEndsWithoutMainScreen() {
        // The launcher intent is resolved through the manifest, which proves Splash is the screen
        // the home screen opens.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(Splash.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0).activityInfo.name);
        Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();

        // The refusal comes after a server reply, so finishing is polled.
        assertTrue(Robo.until(splash::isFinishing));
        assertEquals(splash.getString(R.string.NOT_FREE_APP_ALERT), ShadowToast.getTextOfLatestToast());
        // Five seconds of looper time would run any delayed start, and none may follow a refusal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void offlineSplashSkipsReportAndOpensMainScreen() {
        Robo.offline(RuntimeEnvironment.getApplication());
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Offline, the splash first stays open; the main screen only starts once looper time
        // passes.
        assertFalse(splash.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(IbWebViewer.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineBackOnSplashOpensNothingNext() {
        Robo.offline(RuntimeEnvironment.getApplication());
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Back pressed before the delay ends the splash, so the start that would have followed
        // must open nothing.
        splash.onBackPressed();
        assertTrue(splash.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void mainScreenReportShowsMessageWhoseButtonFinishes() {
        IbWebViewer main = Robolectric.buildActivity(IbWebViewer.class).setup().get();
        // Fifteen seconds of looper time lets the delayed report run, and until then waits for the
        // server's answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(Robo.until(() -> main.getString(R.string.stop_message).equals(Robo.message())));
        // The dialog is not cancelable, so back or an outside touch cannot dismiss it.
        assertFalse(shadowOf(Robo.dialog()).isCancelable());
        Robo.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineMainScreenSendsNoReport() {
        Robo.offline(RuntimeEnvironment.getApplication());
        IbWebViewer main = Robolectric.buildActivity(IbWebViewer.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // settle gives real time for an answer that must not come.
        Robo.settle();
        assertNull(Robo.message());
        assertFalse(main.isFinishing());
    }
}
