/*
 * Exposes methods to page JavaScript and runs each one through a Handler, since
 * @JavascriptInterface calls arrive on a WebView background thread. Pages can open a YouTube
 * player, change the text encoding and reload, open a map search, or send a message to the app
 * admin through a Parse Cloud function, which first needs a device name from the hosting activity.
 */
package net.belvano.subhashbhardwaj.html5;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;

import java.util.HashMap;

import net.belvano.subhashbhardwaj.IbWebViewer;
import net.belvano.subhashbhardwaj.util.ParseUtil;
import net.belvano.subhashbhardwaj.util.Util;
import net.belvano.subhashbhardwaj.youtube.YoutubePlayer;

class JsBridge {

    final HTML5WebView webView;
    /**
     * Created in the constructor, so posted work runs on the looper of the thread that built the
     * bridge.
     */
    private final Handler handler;

    JsBridge(HTML5WebView webView) {
        this.webView = webView;
        this.handler = new Handler();
    }

    public void PushToAdmin(final Context context, String message, final String nick) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("packageName", context.getPackageName());
        map.put("sendUserId", ParseInstallation.getCurrentInstallation().getObjectId());
        map.put("sendUserNick", nick);
        map.put("message", message);
        map.put("sendDate", ParseUtil.getToday());
        ParseCloud.callFunctionInBackground("sendPushToAppAdmin", map, new FunctionCallback<String>() {

            @Override
            public void done(String s, ParseException e) {
                if (e != null) {
                    Util.showToast(context, e.toString());
                }
            }
        });
    }

    @JavascriptInterface
    public void callYoutube(final String videoId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(webView.context, YoutubePlayer.class);
                intent.putExtra("contentsId", videoId);
                webView.context.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void changeEncoding(final String name) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A new default encoding only applies to freshly loaded content, hence the reload.
                webView.getSettings().setDefaultTextEncodingName(name);
                webView.reload();
            }
        });
    }

    @JavascriptInterface
    public void openGoogleMap(final String q) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String url = "http://maps.google.com/?q=" + q;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                webView.context.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void sendMessage2Admin(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The activity must be an IbWebViewer; with no device name yet, SetDeviceName is
                // called and this message is dropped rather than queued, so the page has to send
                // it again.
                final String nick = ((IbWebViewer) webView.activity).deviceName;
                if (nick == null || "".equals(nick)) {
                    ((IbWebViewer) webView.activity).SetDeviceName();
                } else {
                    // A null or empty message sends nothing.
                    if (message != null && !"".equals(message)) {
                        PushToAdmin(webView.context, message, nick);
                    }
                }
            }
        });
    }
}
