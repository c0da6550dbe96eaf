/*
 * A WebView subclass that builds its own container tree and wires in chrome, page and download
 * handling plus a JavaScript bridge. initView, run by every constructor, inflates
 * html5_root_layout inside an outer FrameLayout that callers fetch with getLayout, configures
 * settings and finally adds this view into the webview_ori holder. Downloads are handed to the
 * system DownloadManager using the page's cookies and a name taken from Content-Disposition or the
 * URL. SetParentLayout must be called before clearPopup or getViewCount, and the back key walks
 * web history unless a custom view is shown.
 */
package net.belvano.subhashbhardwaj.html5;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.util.List;

import net.belvano.subhashbhardwaj.R;
import net.belvano.subhashbhardwaj.util.MyAlertDialog;

@SuppressLint({"NewApi"})
public class HTML5WebView extends WebView {

    // Shared match-parent size for placing the inflated root inside the outer layout.
    final static FrameLayout.LayoutParams fullScreenParams;
    // Set by casting the context in initView, so constructing with a context that is not an
    // Activity throws ClassCastException.
    Activity activity;
    Context context;
    private FrameLayout outerLayout, rootLayout, webViewHolder;
    ProgressBar progressBar;
    FrameLayout parentLayout;
    FrameLayout contentFrame;
    MyAlertDialog alertDialog;
    private HtmlChromeClient chromeClient;

    // inCustomView and onKeyDown treat a non-null value as a full-screen custom view being shown.
    public View mCustomView;
    WebChromeClient.CustomViewCallback customViewCallback;
    public ValueCallback<Uri> mUploadMessage;

    static{
        fullScreenParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
    }

    public HTML5WebView(Context context) {
        super(context);
        this.initView(context);
    }

    @SuppressLint({"NewApi"})
    @SuppressWarnings("deprecation")
    public HTML5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);

    }

    @SuppressLint({"NewApi"})
    @SuppressWarnings("deprecation")
    public HTML5WebView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView(context);

    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"NewApi"})
    private void initView(final Context context) {
        this.context = context;
        // Needed for the inflater and for JsBridge, which reaches the hosting activity through
        // this field.
        this.activity = (Activity) this.context;

        this.outerLayout = new FrameLayout(context);
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        this.rootLayout = (FrameLayout) inflater.inflate(R.layout.html5_root_layout, null);
        this.webViewHolder = (FrameLayout) rootLayout.findViewById(R.id.webview_ori);
        this.contentFrame = (FrameLayout) rootLayout.findViewById(R.id.contentFrame);

        // The outer layout owns the inflated tree; this view joins it at webViewHolder only after
        // its settings are applied.
        outerLayout.addView(this.rootLayout, fullScreenParams);

        // Kept in a field so hideCustomView calls onHideCustomView on the same client that was
        // installed.
        this.chromeClient = new HtmlChromeClient(this);
        this.setWebChromeClient(this.chromeClient);
        this.setWebViewClient(new HtmlWebViewClient(this));

        this.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                Uri uri = Uri.parse(url);
                String filename = uri.getLastPathSegment();
                // Without a Content-Disposition containing filename=, the last URL path segment is
                // the name; matching uses a lower-cased copy but the name is cut from the original
                // so its case is kept, and 9 is the length of "filename=".
                int pos = contentDisposition == null ? -1 : contentDisposition.toLowerCase().lastIndexOf("filename=");
                if (pos >= 0) {
                    // E.g. attachment; filename="Report.pdf"; size=10 gives "Report.pdf"; size=10,
                    // is cut at the semicolon, then loses its quotes to Report.pdf.
                    filename = contentDisposition.substring(pos + 9);
                    pos = filename.indexOf(";");
                    if (pos > 0) filename = filename.substring(0, pos);
                    filename = filename.replace("\"", "");
                }

                DownloadManager.Request req = new DownloadManager.Request(uri);
                // The page's cookies for this URL go with the request so the download manager
                // fetches the file in the same session as the page.
                String cookieString = CookieManager.getInstance().getCookie(url);
                req.addRequestHeader("cookie", cookieString);
                req.addRequestHeader("User-Agent", userAgent);
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                req.setTitle(filename);
                req.setDescription(url);
                req.setMimeType(mimetype);
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                // mkdirs makes sure the public Downloads folder exists before the request is
                // queued.
                File destPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                destPath.mkdirs();

                downloadManager.enqueue(req);
            }
        });

        WebSettings settings = this.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        // JavaScript must be on for pages to reach the bridge registered below.
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath("/data/data/com.example.webapp/databases/");
        settings.setDomStorageEnabled(true);

        // Pages reach the bridge as window.android, e.g. android.callYoutube(id).
        this.addJavascriptInterface(new JsBridge(this), "android");

        // A view can have only one parent, so once added to the holder this view must not be added
        // to another layout.
        webViewHolder.addView(this);

        alertDialog = new MyAlertDialog(this.context);

    }

    // Scans every installed application and stops at the first exact package name match; false
    // when none matches.
    @SuppressLint({"NewApi"})
    @SuppressWarnings("deprecation")
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packageName)) {
                installed = true;
                break;
            }
        }
        return installed;
    }

    // 해당 url 이 비디오 인지 스트링 분석
    final boolean isVideoUrl(String url) {
        // With a query string only the part before the first "?" is tested, and in both cases only
        // its last four characters, case-insensitively; e.g. "a/clip.MP4?t=3" is true and
        // "a/clip.mp4x" is false.
        if(url.indexOf("?") >= 0) {
            String parts[] = url.split("\\?");
            int length = parts[0].length();
            // A string shorter than four characters is tested whole and can never contain ".mp4".
            String tail = length >= 4 ? parts[0].substring(length-4) : parts[0];
            if(tail.toLowerCase().indexOf(".mp4") >= 0) return true;
        } else {
            int length = url.length();
            String tail = length >= 4 ? url.substring(length-4) : url;
            if(tail.toLowerCase().indexOf(".mp4") >= 0) return true;
        }
        return false;
    }

    public void SetParentLayout(FrameLayout layout)
    {
        this.parentLayout = layout;
    }

    public void SetProgressBar(ProgressBar progressBar)
    {
        this.progressBar = progressBar;
    }

    public void clearPopup() {
        // Expects the parent layout to hold the main view at index 0 and a popup WebView at index
        // 1; the popup is removed and destroyed, then the main view is shown again.
        WebView popup = (WebView)this.parentLayout.getChildAt(1);
        this.parentLayout.removeView(popup);
        popup.destroy();
        this.parentLayout.getChildAt(0).setVisibility(View.VISIBLE);
    }

    public FrameLayout getLayout()
    {
        return this.outerLayout;
    }

    // Counts children of the parent layout, which exceeds one while a popup sits at index 1 as
    // clearPopup expects.
    public int getViewCount() {
        return this.parentLayout.getChildCount();
    }

    public void hideCustomView() {
        this.chromeClient.onHideCustomView();
    }

    public boolean inCustomView() {
        return mCustomView != null;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"NewApi"})
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back goes to the previous page only when no custom view is shown and history exists;
        // otherwise the key falls through to WebView's own handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(mCustomView == null)
            {
                if(this.canGoBack()) {
                    this.goBack();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
