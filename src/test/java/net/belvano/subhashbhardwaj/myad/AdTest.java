/*
 * Robolectric tests that start IbWebViewer, take its private MyAd by reflection and drive it
 * against a local HTTP server whose ad list a test may replace through an admin endpoint. Work
 * runs off the main thread, so each check waits with Robo.until or Robo.settle instead of
 * asserting at once. The last tests skip the activity and post messages straight to an HttpThread,
 * collecting each reply by its message code.
 */
package net.belvano.subhashbhardwaj.myad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.belvano.subhashbhardwaj.IbWebViewer;
import net.belvano.subhashbhardwaj.Robo;
import net.belvano.subhashbhardwaj.util.HttpThread;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Ads from the app server's stand-in, whose data file lists two current ads and an ended one. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
    /**
     * PUT on this endpoint replaces the served ad list with the body, and DELETE brings back the
     * data file.
     */
    private static final String ADMIN = "http://localhost:80/admin/ads";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void backToTheDataFile() {
        // Runs after every test, so an ad list set by one test never reaches the next.
        Robo.http("DELETE", ADMIN, null);
    }

    /**
     * Reads the activity's private field named "ad"; renaming that field breaks every test here.
     */
    private static MyAd ad(IbWebViewer main) throws Exception {
        Field f = IbWebViewer.class.getDeclaredField("ad");
        f.setAccessible(true);
        return (MyAd) f.get(main);
    }

    /**
     * Opens and closes both the cursor and the database on each call, so Robo.until can poll it
     * many times without leaking.
     */
    private int storedAds() {
        MyAdDb db = new MyAdDb(app).open();
        Cursor c = db.queryDb("SELECT * FROM Ad_Info");
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    /**
     * Samples the pixel at the horizontal middle, row 2, of the shown bitmap and compares it with
     * a banner's known colour; the cast fails if the view holds anything other than a
     * BitmapDrawable.
     */
    private static int color(MyAd ad) {
        Bitmap b = ((BitmapDrawable) ad.adImageView.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, 2);
    }

    @Test
    public void currentBannersRotateAndAClickOpensAndIsRecorded() throws Exception {
        ActivityController<IbWebViewer> controller = Robolectric.buildActivity(IbWebViewer.class).setup();
        MyAd ad = ad(controller.get());
        // the ended third ad is left out
        assertTrue(Robo.until(() -> ad.ads.size() == 2 && new File(ad.ads.get(1).texts[6]).length() > 0));
        controller.pause();

        ad.displayAd();
        // The first displayAd shows the red banner and the second the blue one, which proves the
        // banners rotate.
        assertTrue(Robo.until(() -> color(ad) == 0xffc0392b));
        ad.displayAd();
        assertTrue(Robo.until(() -> color(ad) == 0xff2471a3));

        // The blue second ad is showing, so the click opens its link and the server logs a click
        // with adinfo_srno 2.
        ad.adImageView.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("https://www.example.com/ad2", opened.getDataString());
        assertTrue(Robo.until(() -> Robo.http("GET", "http://localhost:80/admin/clicks", null)
                .contains("\"adinfo_srno\":\"2\"")));

        // a refresh empties the list: a click then opens the default site
        Robo.http("PUT", ADMIN, "[]");
        ad.loadDataFromServer();
        assertTrue(Robo.until(() -> ad.ads.isEmpty()));
        ad.adImageView.performClick();
        assertEquals("http://www.adsite.example", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void aBannerThatFailsToDownloadIsNotMarkedDownloaded() throws Exception {
        // One ad with dates from 2000 to 2099, so it is current, but whose logo path the server
        // cannot serve.
        Robo.http("PUT", ADMIN, "[{\"ADINFO_SRNO\": 4, \"ADINFO_TITLE\": \"T\", \"ADINFO_DESC\": \"D\","
                + " \"ADINFO_START_DATE\": \"2000010100\", \"ADINFO_END_DATE\": \"2099123123\", \"ADINFO_UPDATE_DATE\": \"1\","
                + " \"ADINFO_LOGO\": \"images/missing.png\", \"ADINFO_LINK\": \"https://www.example.com/ad4\", \"ADINFO_ETC\": \"\"}]");
        MyAd ad = ad(Robolectric.buildActivity(IbWebViewer.class).setup().get());
        // The row is stored, yet after settling the list stays empty because the image never
        // arrived.
        assertTrue(Robo.until(() -> storedAds() == 1));
        Robo.settle();
        assertTrue(ad.ads.isEmpty());
    }

    /**
     * Replies keyed by Message.what, filled on the main looper by the handler below.
     */
    private final Map<Integer, JSONObject> replies = new HashMap<>();
    private final HttpThread http = new HttpThread(app, new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            replies.put(m.what, (JSONObject) m.obj);
        }
    });

    /**
     * Takes alternating names and values, so ("url", "/x") gives one pair; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private void request(int what, String... pairs) {
        List<NameValuePair> params = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        Message m = Message.obtain();
        m.what = what;
        m.obj = params;
        http.httpPostHandler.sendMessage(m);
    }

    @Test
    public void overlappingRequestsEachGetTheirOwnReply() {
        // Both requests go out before either reply; only 310 gets "data", so the replies were not
        // swapped.
        request(310, "url", "/app/getAdInfo.ax");
        request(320, "url", "/app/clickAdInfo.ax");
        assertTrue(Robo.until(() -> replies.size() == 2));
        assertTrue(replies.get(310).has("data"));
        assertFalse(replies.get(320).has("data"));
    }

    @Test
    public void anUploadSendsItsTextAsUtf8() {
        // nanoTime makes the text unique, so the contains check cannot match a click logged
        // earlier.
        String model = "Größe Ü " + System.nanoTime();
        request(330, "url", "/app/clickAdInfo.ax", "upload", "upload", "adclick_model", model);
        assertTrue(Robo.until(() -> replies.size() == 1));
        // the stand-in records the multipart text as it came
        assertTrue(Robo.http("GET", "http://localhost:80/admin/clicks", null).contains(model));
    }

    @Test
    public void anEmptyListDeletesTheStoredAdsAndTheDefaultShows() throws Exception {
        // Seeds the database from the data file, then empties the server, so startup must delete
        // the stored rows.
        new MyAdDb(app).updateAd(new JSONArray(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/appserver/ads.json")), "UTF-8")));
        Robo.http("PUT", ADMIN, "[]");
        IbWebViewer main = Robolectric.buildActivity(IbWebViewer.class).setup().get();
        MyAd ad = ad(main);
        assertTrue(Robo.until(() -> storedAds() == 0));
        ad.displayAd();
        // 0xffd8d8d8 is the colour of the default banner shown when no ads remain.
        assertTrue(Robo.until(() -> ad.adImageView.getDrawable() != null && color(ad) == 0xffd8d8d8));
    }

    @Test
    public void adsAreFetchedOnceAnHour() throws Exception {
        // The first activity fetches the ads; the second opens within the hour after the server
        // turns to an error, yet shows no toast and still holds both ads.
        MyAd first = ad(Robolectric.buildActivity(IbWebViewer.class).setup().get());
        assertTrue(Robo.until(() -> first.ads.size() == 2));
        Robo.http("PUT", ADMIN, "{\"errorCode\":\"E1\",\"error\":\"Ads are down\"}");
        MyAd second = ad(Robolectric.buildActivity(IbWebViewer.class).setup().get());
        Robo.settle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(2, second.ads.size());
    }

    @Test
    public void aServerErrorShowsItsMessage() {
        // The "error" text of this body is what the toast must show.
        Robo.http("PUT", ADMIN, "{\"errorCode\":\"E1\",\"error\":\"Ads are down\"}");
        Robolectric.buildActivity(IbWebViewer.class).setup();
        assertTrue(Robo.until(() -> "Ads are down".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void adsNoneHidesTheStrip() {
        // The extra "ads"="none" must set view 100002, the ad strip, to GONE.
        IbWebViewer main = Robolectric.buildActivity(IbWebViewer.class,
                new Intent(app, IbWebViewer.class).putExtra("ads", "none")).setup().get();
        assertEquals(View.GONE, main.findViewById(100002).getVisibility());
    }
}
