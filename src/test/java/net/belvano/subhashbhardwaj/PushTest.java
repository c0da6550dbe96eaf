/*
 * Checks the push notice path from server to screen. push() creates a PushInfo row on the local
 * Parse server, then broadcasts a Parse push naming that row's objectId, and the app's receiver
 * posts a notification. IbWebViewer later shows the stored notice as a dialog and raises the row's
 * receivedNo. The tests check that a re-opened screen shows the notice again without a second
 * count, and that the dialog buttons store "Y" or "N" under NotiDisplay.
 */
package net.belvano.subhashbhardwaj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import net.belvano.subhashbhardwaj.util.Util;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A pushed notice: stored and posted by the receiver, shown and counted by the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The admin's side creates the PushInfo object; the push arrives as Parse's push service sends it. */
    private String push(String alert) {
        // The row starts at 0, so a later value of 1 means exactly one count by the app.
        String id = Robo.parse("POST", "classes/PushInfo", "{\"receivedNo\":0}").optString("objectId");
        // The alert text is pasted into the JSON without escaping, so callers pass text with no
        // double quotes.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"" + alert + "\",\"title\":\"News\",\"objectId\":\"" + id + "\"}"));
        // The receiver runs on the main looper, so the notification is posted before the id is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    private void noticeDelay() {
        // Moves the looper clock 100 ms ahead so tasks posted with a delay run; idle() alone
        // leaves them waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private int receivedNo(String id) {
        return Robo.parse("GET", "classes/PushInfo/" + id, null).optInt("receivedNo");
    }

    @Test
    public void aPushIsNotifiedShownOnStartAndCountedOnce() {
        String id = push("Sale today");
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2621);
        assertEquals("News", shadowOf(n).getContentTitle().toString());
        assertEquals("Sale today", shadowOf(n).getContentText().toString());
        // Tapping the notification opens Splash, not the main screen.
        assertEquals(Splash.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        ActivityController<IbWebViewer> controller = Robolectric.buildActivity(IbWebViewer.class).setup();
        noticeDelay();
        assertTrue(Robo.until(() -> "Sale today".equals(Robo.message())));
        // The count is written through a server round trip, so it is polled.
        assertTrue(Robo.until(() -> receivedNo(id) == 1));
        Robo.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Y", Util.GetSharedPreferences(app, "NotiDisplay"));

        // A new intent to the same screen shows the notice again, and settle then leaves time for
        // a second count that must not arrive.
        controller.newIntent(new Intent(app, IbWebViewer.class));
        noticeDelay();
        assertTrue(Robo.until(() -> "Sale today".equals(Robo.message())));
        Robo.settle();
        assertEquals(1, receivedNo(id));
    }

    @Test
    public void dontShowAgainClearsTheNotice() {
        push("Only once");
        ActivityController<IbWebViewer> controller = Robolectric.buildActivity(IbWebViewer.class).setup();
        noticeDelay();
        assertTrue(Robo.until(() -> "Only once".equals(Robo.message())));
        Robo.click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("N", Util.GetSharedPreferences(app, "NotiDisplay"));

        controller.newIntent(new Intent(app, IbWebViewer.class));
        noticeDelay();
        Robo.settle();
        assertNull(Robo.dialog());
    }
}
