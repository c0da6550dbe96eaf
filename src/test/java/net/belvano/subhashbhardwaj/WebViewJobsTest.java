/*
 * Checks how IbWebViewer wires its WebView. Each test gets a freshly set-up main screen and calls
 * the installed WebViewClient and WebChromeClient callbacks as the web view would. The client
 * turns Web2app_ links into dialogs, .mp4 links into a video intent and load errors into a
 * retry-or-exit dialog. The chrome client handles alerts, confirms, titles, progress, location
 * prompts, file choosing and child windows. Downloads are queued or copied, and the "android"
 * bridge changes the encoding or opens a map.
 */
package net.belvano.subhashbhardwaj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.belvano.subhashbhardwaj.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The web view's clients, downloads and JavaScript bridge, as the main screen sets them up. */
@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets its own created and
     * resumed screen.
     */
    private final IbWebViewer main = Robolectric.buildActivity(IbWebViewer.class).setup().get();
    /**
     * The clients are read once here; after the retry rebuilds the layout, the error test reads
     * the client from the web view again.
     */
    private final WebViewClient client = shadowOf(main.webView).getWebViewClient();
    private final WebChromeClient chrome = shadowOf(main.webView).getWebChromeClient();

    private Intent started() {
        // Each call takes the next queued started intent, so a second call sees the following one,
        // or null.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void web2appLinksRunTheirCommands() {
        // true means the web view does not load the URL itself. The option dialog is dismissed so
        // that the finish command's dialog becomes the latest.
        assertTrue(client.shouldOverrideUrlLoading(main.webView, "http://host/dir/Web2app_option"));
        assertNotNull(Robo.dialog().findViewById(R.id.dlg_select_top_menu_type_spinner));
        Robo.dialog().dismiss();
        assertTrue(client.shouldOverrideUrlLoading(main.webView, "http://host/dir/Web2app_finish"));
        assertEquals(main.getString(R.string.finish_message), Robo.message());
    }

    @Test
    public void videoLinksOpenAPlayerAndOtherLinksStayInTheWebView() {
        // Matching ignores case and the query string: both links give a video/mp4 view intent
        // carrying the URL unchanged.
        for (String url : new String[] {"http://host/v/clip.mp4", "http://host/v/clip.MP4?t=10"}) {
            assertTrue(client.shouldOverrideUrlLoading(main.webView, url));
            Intent video = started();
            assertEquals(Intent.ACTION_VIEW, video.getAction());
            assertEquals("video/mp4", video.getType());
            assertEquals(url, video.getDataString());
        }
        assertFalse(client.shouldOverrideUrlLoading(main.webView, "http://host/page.html"));
        assertNull(started());
    }

    @Test
    public void aLoadErrorOffersARetryThatRebuildsAndAnExit() {
        // Retry replaces rootLayout with a new layout and reloads the failed URL without
        // finishing.
        client.onReceivedError(main.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://www.example.com/");
        assertEquals(main.getString(R.string.error_message), Robo.message());
        View before = main.rootLayout;
        Robo.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(before != main.rootLayout);
        assertEquals("https://www.example.com/", shadowOf(main.webView).getLastLoadedUrl());
        assertFalse(main.isFinishing());

        // -2 is the value of ERROR_HOST_LOOKUP; this time the negative button finishes the screen.
        shadowOf(main.webView).getWebViewClient().onReceivedError(main.webView, -2, "no host", "https://www.example.com/");
        Robo.click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    private static JsResult result(List<Boolean> answers) {
        // The receiver appends getResult() to answers when a result completes.
        return new JsResult(r -> answers.add(r.getResult()));
    }

    /** A new window, as a page's script opens it. */
    private WebView openWindow() {
        // onCreateWindow puts the new WebView into the transport carried by the message, so it is
        // read back from window.obj.
        Message window = Message.obtain(new Handler(Looper.getMainLooper()));
        window.obj = main.webView.new WebViewTransport();
        chrome.onCreateWindow(main.webView, false, true, window);
        return ((WebView.WebViewTransport) window.obj).getWebView();
    }

    @Test
    public void pageAlertsTitlesProgressAndNewWindows() {
        List<Boolean> answers = new ArrayList<>();
        chrome.onJsAlert(main.webView, "u", "Saved", result(answers));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        chrome.onReceivedTitle(main.webView, "Page title");
        assertEquals("Page title", main.getTitle().toString());

        // The progress bar is found by position, as the root layout's second-to-last child, so
        // adding a view after it changes what this picks.
        View progress = (View) main.rootLayout.getChildAt(main.rootLayout.getChildCount() - 2);
        chrome.onProgressChanged(main.webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        chrome.onProgressChanged(main.webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        WebView opened = openWindow();
        // The new window is added as a child view of the main web view, making two; its own chrome
        // client's onCloseWindow removes it.
        assertEquals(2, main.webView.getViewCount());
        shadowOf(opened).getWebChromeClient().onCloseWindow(opened);
        assertEquals(1, main.webView.getViewCount());
    }

    @Test
    public void aPageGetsTheLocationOnlyWhenTheUserAllowsIt() {
        List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);
        // No answer is given until a button is pressed; the negative and then the positive button
        // give allow false, then true.
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example", callback);
        assertTrue(answers.isEmpty());
        assertTrue(Robo.message().contains("https://maps.example"));
        Robo.click(DialogInterface.BUTTON_NEGATIVE);
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example", callback);
        Robo.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(false, true), answers);
    }

    @Test
    public void jsConfirmIsAnsweredByTheDialog() {
        List<Boolean> answers = new ArrayList<>();
        JsResult declined = result(answers);
        chrome.onJsConfirm(main.webView, "u", "Delete?", declined);
        assertEquals("Delete?", Robo.message());
        Robo.click(DialogInterface.BUTTON_NEGATIVE);
        // The cancel is seen through the shadow, so only the positive answer's true lands in
        // answers.
        assertTrue(shadowOf(declined).wasCancelled());
        chrome.onJsConfirm(main.webView, "u", "Delete?", result(answers));
        Robo.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(true), answers);
    }

    @Test
    public void fileChooserResultReachesThePageOnceAndCancelGivesNull() throws Exception {
        List<Uri> received = new ArrayList<>();
        ValueCallback<Uri> callback = received::add;
        java.lang.reflect.Method open = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        open.setAccessible(true);
        // Called by reflection with the one-argument signature; it starts an ACTION_PICK activity
        // for a result.
        open.invoke(chrome, callback);
        assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        Intent picked = new Intent().setData(Uri.parse("content://media/1"));
        // The second identical result must not reach the callback again, and a cancel after a new
        // open delivers null.
        main.onActivityResult(10, Activity.RESULT_OK, picked);
        main.onActivityResult(10, Activity.RESULT_OK, picked);
        open.invoke(chrome, callback);
        main.onActivityResult(10, Activity.RESULT_CANCELED, null);
        assertEquals(java.util.Arrays.asList(Uri.parse("content://media/1"), null), received);
    }

    /** The web view's long-press listener, as Chromium's view delegate calls it. */
    private void longPress() {
        // Reads View's private listener holder to get the long-click listener the screen set, then
        // calls it as a long press would.
        Object listeners = ReflectionHelpers.getField(main.webView, "mListenerInfo");
        ((View.OnLongClickListener) ReflectionHelpers.getField(listeners, "mOnLongClickListener")).onLongClick(main.webView);
    }

    private ShadowDownloadManager.ShadowRequest lastDownload() {
        ShadowDownloadManager dm = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        return shadowOf(dm.getRequest(dm.getRequestCount() - 1));
    }

    @Test
    public void downloadsAreQueuedOrCopiedAndAFinishedOneOpensTheList() {
        // The name comes from Content-Disposition, not from the URL's last segment "get", and the
        // file goes under Downloads.
        shadowOf(main.webView).getDownloadListener().onDownloadStart("https://files.example/doc/get?id=7", "UA",
                "attachment; filename=report.pdf", "application/pdf", 10);
        assertEquals("report.pdf", lastDownload().getTitle().toString());
        assertTrue(lastDownload().getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));

        shadowOf(main.webView).setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.IMAGE_TYPE, "https://img.example/pics/cat.JPG"));
        // The long press asks first; the positive button queues the image, with image/jpeg taken
        // from the .JPG extension regardless of case.
        longPress();
        assertTrue(Robo.message().startsWith(main.getString(R.string.download_message)));
        Robo.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("cat.JPG", lastDownload().getTitle().toString());
        assertEquals("image/jpeg", lastDownload().getMimeType().toString());
        assertTrue(lastDownload().getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/cat.JPG"));

        shadowOf(main.webView).setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.IMAGE_TYPE, "file:///android_asset/guide.png"));
        longPress();
        Robo.click(DialogInterface.BUTTON_POSITIVE);
        // An asset image is copied into a folder named for today's date as yyyyMMdd, and a
        // non-empty file shows its bytes arrived.
        File copy = new File(Environment.getExternalStorageDirectory(),
                "DIY2App/Images/" + Util.GetDateTime(System.currentTimeMillis(), "yyyyMMdd") + "/guide.png");
        assertTrue(copy.length() > 0);
        assertEquals(main.getString(R.string.msg_download), ShadowToast.getTextOfLatestToast());

        // The download-complete broadcast opens the system downloads list.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, started().getAction());
    }

    @Test
    public void downloadNamesComeFromTheUrlWithoutAHeaderAndFromTheHeaderWithoutQuotesOrParameters() {
        // With no Content-Disposition, the name is the URL's last path segment.
        shadowOf(main.webView).getDownloadListener().onDownloadStart("https://files.example/doc/q1.pdf", "UA",
                null, "application/pdf", 10);
        assertEquals("q1.pdf", lastDownload().getTitle().toString());

        // A child window gets the same kind of download listener; the quotes are stripped, the
        // space is kept and the "; size=10" parameter is dropped.
        shadowOf(openWindow()).getDownloadListener().onDownloadStart("https://files.example/doc/get?id=7", "UA",
                "attachment; filename=\"q1 report.pdf\"; size=10", "application/pdf", 10);
        assertEquals("q1 report.pdf", lastDownload().getTitle().toString());
    }

    @Test
    public void bridgeChangesTheEncodingAndOpensMaps() throws Exception {
        Robo.js(main.webView, "changeEncoding", "EUC-KR");
        assertEquals("EUC-KR", main.webView.getSettings().getDefaultTextEncodingName());
        assertEquals(1, shadowOf(main.webView).getReloadInvocations());
        // openGoogleMap puts the argument after ?q= in a Google Maps URL.
        Robo.js(main.webView, "openGoogleMap", "Seoul");
        assertEquals("http://maps.google.com/?q=Seoul", started().getDataString());
    }
}
