/*
 * Robolectric tests for the YoutubePlayer screen. The page's JavaScript bridge opens it with a
 * video id, and the player view initialises at once, so the cued id can be read back. Rotating
 * toggles fullscreen and the requested orientation. Of the two init failures, the recoverable one
 * goes through the store dialog and the other shows a toast.
 */
package net.belvano.subhashbhardwaj.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.webkit.WebView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayerView;

import net.belvano.subhashbhardwaj.IbWebViewer;
import net.belvano.subhashbhardwaj.R;
import net.belvano.subhashbhardwaj.Robo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The player screen, opened from the page's JavaScript bridge. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {

    /**
     * Checks the intent's target and extra before building, so every test starts from a verified
     * intent.
     */
    private ActivityController<YoutubePlayer> openFromPage() throws Exception {
        IbWebViewer main = Robolectric.buildActivity(IbWebViewer.class).setup().get();
        // Finds the page's WebView under the decor view and calls its callYoutube bridge with
        // "abc".
        Robo.js(Robo.find(main.getWindow().getDecorView(), WebView.class, null), "callYoutube", "abc");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(YoutubePlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals("abc", intent.getStringExtra("contentsId"));
        return Robolectric.buildActivity(YoutubePlayer.class, intent).setup();
    }

    private static YouTubePlayerView.Player player(Activity a) {
        // getPlayer exists only on the player view these tests build against and returns the
        // player handed to the screen.
        return ((YouTubePlayerView) a.findViewById(R.id.youtubet_player_view)).getPlayer();
    }

    /**
     * Copies the current configuration, so only the orientation differs.
     */
    private static Configuration orientation(int value) {
        Configuration c = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        c.orientation = value;
        return c;
    }

    @Test
    public void pageOpensThePlayerWhichCuesTheVideoAndFollowsRotation() throws Exception {
        ActivityController<YoutubePlayer> controller = openFromPage();
        YoutubePlayer screen = controller.get();
        assertEquals("abc", player(screen).getVideoId());

        // Landscape must turn fullscreen on and request sensor landscape; portrait below reverses
        // both.
        controller.configurationChange(orientation(Configuration.ORIENTATION_LANDSCAPE));
        assertTrue(player(screen).isFullscreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.getRequestedOrientation());

        controller.configurationChange(orientation(Configuration.ORIENTATION_PORTRAIT));
        assertFalse(player(screen).isFullscreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, screen.getRequestedOrientation());
    }

    @Test
    public void aRecoverableFailureShowsTheDialogAndInitialisesAgain() throws Exception {
        YoutubePlayer screen = openFromPage().get();
        // Clears the cued id, so the later "abc" check proves that initialising again cued it once
        // more.
        player(screen).cueVideo(null);
        screen.onInitializationFailure(screen.getYouTubePlayerProvider(), YouTubeInitializationResult.SERVICE_MISSING);
        // Presses the dialog's OK, which starts the store activity for a result.
        Robo.click(DialogInterface.BUTTON_POSITIVE);

        Intent store = shadowOf(screen).getNextStartedActivity();
        // Feeds RESULT_OK back for the same intent, so the screen's onActivityResult sees its
        // request code.
        shadowOf(screen).receiveResult(store, Activity.RESULT_OK, null);
        assertEquals("abc", player(screen).getVideoId());
    }

    @Test
    public void anOtherFailureShowsAToast() throws Exception {
        YoutubePlayer screen = openFromPage().get();
        screen.onInitializationFailure(screen.getYouTubePlayerProvider(), YouTubeInitializationResult.INVALID_DEVELOPER_KEY);
        // The expected text is youtube_error formatted with the enum's name.
        assertEquals(screen.getString(R.string.youtube_error, "INVALID_DEVELOPER_KEY"), ShadowToast.getTextOfLatestToast());
    }
}
