/*
 * Supplies the browser callbacks for an HTML5WebView and keeps its surrounding views in step. Page
 * progress drives the progress bar, full-screen video swaps the web view for contentFrame, and
 * JavaScript popups open as extra WebViews stacked in parentLayout. A popup hides the first child
 * of parentLayout while it is open, and that child is shown again when the popup closes. Each
 * popup gets its own client bound to the same HTML5WebView, so nested popups share that layout.
 * The custom video view and its callback live in HTML5WebView fields shared by onShowCustomView
 * and onHideCustomView, and the upload callback is stored there for the image picker result.
 */
package net.belvano.subhashbhardwaj.html5;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.app.DownloadManager;
import android.os.Environment;

import java.io.File;

import net.belvano.subhashbhardwaj.R;
import net.belvano.subhashbhardwaj.util.Util;

class HtmlChromeClient extends WebChromeClient {
	final HTML5WebView webView;
	/**
	 * The poster bitmap and the loading view are built on first request and reused afterwards.
	 */
	private Bitmap defaultVideoPoster;
	private View videoLoadingView;

	HtmlChromeClient(HTML5WebView webView) {
		this.webView = webView;
	}

	/**
	 * Instructs the client to return the poster bitmap
	 * 
	 * @return Bitmap, the default video poster
	 */
	@Override
	public Bitmap getDefaultVideoPoster() {
		Util.PrintLogInfo("", "here in on getDefaultVideoPoster");
		if (defaultVideoPoster == null) {
			defaultVideoPoster = BitmapFactory.decodeResource(
					webView.getResources(), R.drawable.icon);
		}
		return defaultVideoPoster;
	}

	/**
	 * Instructs the client to return the progress view
	 * 
	 * @return View, the progress view
	 */
	@Override
	public View getVideoLoadingProgressView() {
		Util.PrintLogInfo("", "here in on getVideoLoadingPregressView");

		// Inflated with no parent so WebView can attach it where it needs, and the same view is
		// returned on later calls.
		if (videoLoadingView == null) {
			LayoutInflater inflater = LayoutInflater.from(webView.context);
			videoLoadingView = inflater.inflate(R.layout.video_loading_progress,
					null);
		}
		return videoLoadingView;
	}

	@Override
	public void onCloseWindow(WebView window) {

		// Reverses onCreateWindow: the popup is detached and destroyed, then the first child that
		// was hidden when the popup opened is shown again.
		webView.parentLayout.removeView(window);
		window.destroy();

		webView.parentLayout.getChildAt(0).setVisibility(View.VISIBLE);

	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage cm) {
		Util.PrintLogInfo("", cm.lineNumber() + " > " + cm.toString());
		// Returning true marks the message as handled once it has been logged.
		return true;
	}

			@SuppressLint("SetJavaScriptEnabled")
	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog,
			boolean isUserGesture, android.os.Message resultMsg) {
		// Hides the current first child of parentLayout while the popup covers it, and
		// onCloseWindow restores it.
		webView.parentLayout.getChildAt(0).setVisibility(View.GONE);

		// Create dynamically a new view
		WebView newView = new WebView(webView.context);
		newView.getSettings().setJavaScriptEnabled(true);
		newView.getSettings().setAppCacheEnabled(true);
		newView.getSettings().setPluginState(WebSettings.PluginState.OFF);
		newView.getSettings().setAllowFileAccess(true);
		newView.getSettings().setSupportMultipleWindows(true);

		// enable zoom
		if (Integer.parseInt(webView.context.getString(R.string.enable_zoom)) > 0) {
			newView.getSettings().setBuiltInZoomControls(true);
			newView.getSettings().setSupportZoom(true);
			newView.getSettings().setLoadWithOverviewMode(true);
			newView.getSettings().setUseWideViewPort(true);
		} else {
			newView.getSettings().setSupportZoom(false);
		}

		newView.setHorizontalScrollBarEnabled(false); // 좌우 스크롤바
		newView.setVerticalScrollBarEnabled(false); // 상하 스크롤바

		// A fresh client bound to the same HTML5WebView lets popups open further popups and report
		// progress to the same bar.
		newView.setWebChromeClient(new HtmlChromeClient(webView));
		newView.setWebViewClient(new HtmlWebViewClient(webView));
		newView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		// download listener
		newView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				DownloadManager manager = (DownloadManager) webView.context.getSystemService(Context.DOWNLOAD_SERVICE);

				Uri uri = Uri.parse(url);
				String filename = uri.getLastPathSegment();
				/* parsing */
				String marker = "filename=";
				// Example: a Content-Disposition of attachment; filename="a.pdf" matches the last
				// case-insensitive filename=, leaving "a.pdf". There is no semicolon to cut, and
				// stripping the quotes gives a.pdf. Without the header, the last URL path segment
				// is kept.
				int last = contentDisposition == null ? -1 : contentDisposition.toLowerCase().lastIndexOf(marker);
				if (last >= 0) {
					filename = contentDisposition.substring(last + marker.length());
					int end = filename.indexOf(";");
					if (end > 0) {
						filename = filename.substring(0, end);
					}
					filename = filename.replace("\"", "");
				}
				filename = baseFileName(filename);

				DownloadManager.Request request = new DownloadManager.Request(uri);
				// Forwards the WebView's cookies and user agent, so the download request carries
				// the same session as the page.
				request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
				request.addRequestHeader("User-Agent", userAgent);
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setTitle(filename);
				request.setDescription(url);

				request.setMimeType(mimetype);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

				// Makes sure the public Downloads directory exists before the download manager
				// writes into it.
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

				manager.enqueue(request);
			}
		});

		webView.parentLayout.addView(newView);

		((WebView.WebViewTransport) resultMsg.obj).setWebView(newView);
		resultMsg.sendToTarget();

		return true;
	}

	private static String baseFileName(String name) {
		// Backslashes become slashes so both separators are cut, keeping only the final component.
		// For example, ..\dir\x.txt gives x.txt, and a bare . or .. becomes an underscore.
		String base = new File(name.replace('\\', '/')).getName();
		if (".".equals(base) || "..".equals(base)) {
			return "_";
		}
		return base;
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin,
			GeolocationPermissions.Callback callback) {
		webView.alertDialog.allowLocation(origin, callback);
	}

	@Override
	public void onHideCustomView() {
		Util.PrintLogInfo("", "onHideCustomView");

		if (webView.mCustomView == null)
			return;
		webView.mCustomView.setVisibility(View.GONE);
		webView.contentFrame.removeView(webView.mCustomView);
		webView.mCustomView = null;
		webView.contentFrame.setVisibility(View.GONE);
		// Notifies the callback saved by onShowCustomView, after which the web view returns in
		// place of contentFrame.
		webView.customViewCallback.onCustomViewHidden();
		webView.setVisibility(View.VISIBLE);
		Util.PrintLogInfo("", "set it to webVew");
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		Util.showToast(webView.context, message);
		// The alert appears as a toast and is confirmed at once, so the script continues without
		// waiting for the user.
		result.confirm();
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			JsResult result) {
		// This one exact message text is cancelled silently. Every other confirm goes to the app's
		// dialog, which must settle the result.
		if (!"최신 tv팟앱을 설치하면\nHD 화질로 재생이 가능합니다.\n다운로드 하시겠습니까?".equals(message)) {
			webView.alertDialog.confirm(message, result);
		} else {
			result.cancel();
		}
		return true;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// Values below 100 show the bar and exactly 100 hides it, and the bar's value is updated
		// either way.
		if (newProgress < 100) {
			webView.progressBar.setVisibility(View.VISIBLE);
		} else if (newProgress == 100) {
			webView.progressBar.setVisibility(View.GONE);
		}
		webView.progressBar.setProgress(newProgress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		Util.PrintLogInfo("", "onReceivedTitle");
		((Activity) webView.context).setTitle(title);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		Util.PrintLogInfo("", "here in on ShowCustomView");

		Util.PrintLogInfo("", "View's class: " + view.getClass());

		// Full-screen video is refused with a toast while a page is still loading.
		if (webView.progressBar.getVisibility() == View.VISIBLE) {
			Util.showToast(webView.context, "Loading. Please wait");
		} else {
			webView.setVisibility(View.GONE);

			// if a view already exists then immediately terminate the new one
			Util.PrintLogInfo("", "HTML5WebView child count: "
					+ webView.getChildCount());

			// Only one custom view is allowed at a time, so a second request is dismissed at once
			// through its own callback.
			if (webView.mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}

			webView.contentFrame.addView(view);
			webView.mCustomView = view;
			webView.customViewCallback = callback;

			webView.contentFrame.setVisibility(View.VISIBLE);
		}
	}

	// file upload callback
	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		// Kept on the HTML5WebView so the activity result for request code 10 can be passed back.
		// The picker always asks for images.
		webView.mUploadMessage = uploadMsg;
		Intent i = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.setType("image/*");
		((Activity) webView.context).startActivityForResult(i, 10);
	}

	// file upload callback
	public void openFileChooser(ValueCallback<Uri> uploadMsg,
			String acceptType) {
		// The wider overloads ignore the accept type and capture hints and forward to the
		// single-argument form.
		openFileChooser(uploadMsg);
	}

	// file upload callback
	public void openFileChooser(ValueCallback<Uri> uploadMsg,
			String acceptType, String capture) {
		openFileChooser(uploadMsg);
	}

}
