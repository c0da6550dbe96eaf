/*
 * Checks IbWebViewer's Parse work: saving the current installation with its deviceName, the
 * install id broadcast on pause, the ask-the-admin button with and without a name, and the page
 * call sendMessage2Admin. Server state is read back through Robo.parse paths such as installations
 * plus the id and classes/Question, so saves are checked on the server and not only on the local
 * object. Generated names and messages carry System.nanoTime(), so rows from earlier runs cannot
 * satisfy a query.
 */
package net.belvano.subhashbhardwaj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.parse.ParseInstallation;

import net.belvano.subhashbhardwaj.util.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Parse from the main screen: the installation, its device name, contacting the admin. */
@RunWith(RobolectricTestRunner.class)
public class ParseJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The test and the activity share one current installation; noName removes deviceName before
     * each test, so only tests that put one start with a name.
     */
    private final ParseInstallation installation = ParseInstallation.getCurrentInstallation();

    @Before
    public void noName() {
        installation.remove("deviceName");
    }

    private IbWebViewer startAndSave() {
        IbWebViewer main = Robolectric.buildActivity(IbWebViewer.class).setup().get();
        // Waits for an objectId and no unsaved changes, so the installation save has finished;
        // assertTrue fails the test if the wait returns false.
        assertTrue(Robo.until(() -> installation.getObjectId() != null && !installation.isDirty()));
        return main;
    }

    private void askAdmin(IbWebViewer main) {
        Robo.find(main.rootLayout, Button.class, main.getString(R.string.menu_admin)).performClick();
    }

    @Test
    public void installationIsSavedAndItsDeviceNameReadBack() throws Exception {
        // deviceName is put before the start so the save sends it, and main.deviceName is later
        // read back as Kim.
        installation.put("deviceName", "Kim");
        IbWebViewer main = startAndSave();
        assertTrue(Robo.until(() -> "Kim".equals(main.deviceName)));
        JSONObject saved = Robo.parse("GET", "installations/" + installation.getObjectId(), null);
        assertEquals("Kim", saved.getString("deviceName"));
    }

    @Test
    public void installIdIsBroadcastOnPauseButNotForAnAdmin() {
        ActivityController<IbWebViewer> controller = Robolectric.buildActivity(IbWebViewer.class).setup();
        assertTrue(Robo.until(() -> installation.getObjectId() != null));
        // Cleared first so that get(0) is the intent sent by this pause.
        shadowOf(app).clearBroadcastIntents();
        controller.pause();
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.kr.co.belvano.web2app.receiver", sent.getAction());
        assertEquals(installation.getObjectId(), sent.getStringExtra("install_id"));
        assertEquals(app.getPackageName(), sent.getStringExtra("package_name"));

        // With AppAdmin set to Y, the next pause sends nothing.
        Util.SetSharedPreferences(app, "AppAdmin", "Y");
        shadowOf(app).clearBroadcastIntents();
        controller.resume().pause();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void contactAdminRefusesTheAdmin() {
        Util.SetSharedPreferences(app, "AppAdmin", "Y");
        IbWebViewer main = startAndSave();
        askAdmin(main);
        // The admin is turned away with admin_not_available, and no activity starts.
        assertEquals(main.getString(R.string.admin_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void contactAdminWithANameOpensTheConversation() {
        installation.put("deviceName", "Kim");
        IbWebViewer main = startAndSave();
        askAdmin(main);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UserQuestion.class.getName(), next.getComponent().getClassName());
        // The device_name extra is what UserQuestion reads in onCreate as its deviceName.
        assertEquals("Kim", next.getStringExtra("device_name"));
    }

    @Test
    public void aTypedNameIsSavedOnTheInstallationAndOpensTheConversation() throws Exception {
        IbWebViewer main = startAndSave();
        askAdmin(main);
        // Without a name, the button shows the admin_set_devicename toast and a dialog holding an
        // EditText.
        assertEquals(main.getString(R.string.admin_set_devicename), ShadowToast.getTextOfLatestToast());
        String name = "Lee" + System.nanoTime();
        Robo.find(Robo.dialog().getWindow().getDecorView(), EditText.class, null).setText(name);
        Robo.click(DialogInterface.BUTTON_POSITIVE);

        assertEquals(main.getString(R.string.admin_save_devicename), ShadowToast.getTextOfLatestToast());
        assertEquals(name, shadowOf(main).getNextStartedActivity().getStringExtra("device_name"));
        // The typed name must reach the server copy of the installation, not only the extra.
        assertTrue(Robo.until(() -> name.equals(Robo.parse("GET", "installations/" + installation.getObjectId(), null)
                .optString("deviceName"))));
    }

    @Test
    public void theReservedNameIsRefusedAndAnEmptyOneIgnored() {
        IbWebViewer main = startAndSave();
        askAdmin(main);
        Robo.find(Robo.dialog().getWindow().getDecorView(), EditText.class, null).setText("AppAdmin");
        Robo.click(DialogInterface.BUTTON_POSITIVE);
        // AppAdmin is the receiveUserId of messages to the admin, and typing it as a name is
        // refused with admin_not_available2; deviceName stays null.
        assertEquals(main.getString(R.string.admin_not_available2), ShadowToast.getTextOfLatestToast());
        assertNull(main.deviceName);

        askAdmin(main);
        ShadowToast.reset();
        // Left empty, the dialog's OK shows no toast, sets no name and starts nothing.
        Robo.click(DialogInterface.BUTTON_POSITIVE);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(main.deviceName);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pageMessageToAdminIsStoredOrAsksForAName() throws Exception {
        IbWebViewer main = startAndSave();
        Robo.js(main.webView, "sendMessage2Admin", "no name yet");
        // With no name, the page call opens the dialog titled admin_title instead of storing
        // anything.
        assertEquals(main.getString(R.string.admin_title), shadowOf(Robo.dialog()).getTitle().toString());

        main.deviceName = "Kim";
        String text = "Hello " + System.nanoTime();
        Robo.js(main.webView, "sendMessage2Admin", text);
        String where = java.net.URLEncoder.encode("{\"message\":\"" + text + "\"}", "UTF-8");
        // The where clause is URL-encoded JSON matching the unique text, so exactly one Question
        // must appear.
        assertTrue(Robo.until(() -> Robo.parse("GET", "classes/Question?where=" + where, null)
                .optJSONArray("results").length() == 1));
        JSONObject q = Robo.parse("GET", "classes/Question?where=" + where, null).getJSONArray("results").getJSONObject(0);
        assertEquals("Kim", q.getString("sendUserNick"));
        assertEquals(installation.getObjectId(), q.getString("sendUserId"));
        // The sender is this installation with its nick, the receiver is AppAdmin, and sendDate is
        // set.
        assertEquals("AppAdmin", q.getString("receiveUserId"));
        assertNotNull(q.getString("sendDate"));
    }
}
