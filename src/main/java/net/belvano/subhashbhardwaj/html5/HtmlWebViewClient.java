package net.belvano.subhashbhardwaj.html5;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.belvano.subhashbhardwaj.IbWebViewer;

/**
 * 'Web2app_' links run the app's commands through IbWebViewer.LoadUrl, .mp4 links open a video
 * player, a failed page load shows IbWebViewer.error(); any other URL stays in the web view.
 */
class HtmlWebViewClient extends WebViewClient {
	final HTML5WebView webView;

	HtmlWebViewClient(HTML5WebView webView) {
		this.webView = webView;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		int idx = url.indexOf("Web2app_");
		if (idx >= 0) {
			((IbWebViewer) webView.activity).LoadUrl(url.substring(idx), 0);
			return true;
		}
		if (webView.isVideoUrl(url)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), "video/mp4");
			webView.context.startActivity(intent);
			return true;
		}
		return false;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		((IbWebViewer) webView.activity).error();
	}
}
