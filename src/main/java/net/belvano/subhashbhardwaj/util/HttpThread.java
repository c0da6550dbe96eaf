/*
 * Posts form requests to the server address from Util.GetServerAddress and turns each reply body
 * into the JSONObject stored in response, which HttpPostHandler then sends on. formParams, path,
 * timeoutOverride, stopped and response carry one request's state between the handler and
 * executeRequest or sendDataWithFiles, so these calls run one at a time under the HttpThread class
 * lock. Every instance uses one static client, so cookies set by the server carry over between
 * requests and instances until reConnection replaces it. Exceptions are not thrown to the caller;
 * they become a JSONObject with errorCode and error.
 */
package net.belvano.subhashbhardwaj.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;

import net.belvano.subhashbhardwaj.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpThread extends Thread {
    /**
     * Built by the first constructor to run, or by reConnection, and shared by every HttpThread.
     */
    private static DefaultHttpClient sharedClient = null;
    public Handler httpPostHandler = new HttpPostHandler(this);
    Handler replyHandler;
    String loginValue;
    String uploadValue;
    List<NameValuePair> formParams;
    JSONObject response;
    boolean stopped;
    int replyWhat;
    Context context;
    String path;
    /**
     * Static and shared; 0 means use defaultTimeout, and HttpPostHandler resets it before each
     * request.
     */
    static int timeoutOverride = 0;
    private String logTag = "";
    /**
     * Milliseconds, used for both the connection timeout and the socket timeout.
     */
    private static int defaultTimeout = 20000;
    /**
     * Kept so setStop can abort the request from another thread; null when no request is in
     * flight.
     */
    private HttpPost postRequest;
    private String serverAddress;

    public HttpThread(final Context context, final Handler reply_handler) {
        this.context = context;
        serverAddress = Util.GetServerAddress(this.context);
        loginValue = null;
        uploadValue = null;
        replyHandler = reply_handler;
        // Only the first instance builds the client; later instances reuse it, along with its
        // cookies.
        if (sharedClient == null) {
            sharedClient = getThreadSafeClient();
            sharedClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
                    CookiePolicy.BROWSER_COMPATIBILITY);
        }
    }

    final void executeRequest() {
        int timeout;
        // For example, a time_out of 5000 gives 5-second timeouts, while no time_out leaves 0 here
        // and gives 20000 ms.
        if (timeoutOverride != 0) {
            timeout = timeoutOverride;
        } else {
            timeout = defaultTimeout;
        }
        try {
            postRequest = new HttpPost(serverAddress + path);
            Util.PrintLogInfo(logTag, "Url : " + serverAddress + path);
            // Every pair in formParams goes into the URL-encoded UTF-8 body, including the url and
            // my_locale pairs added by the handler.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                    formParams, "UTF-8");
            postRequest.setEntity(entity);
            // These parameters belong to the shared client; HttpPostHandler runs one request at a
            // time, and each sets them again.
            HttpParams httpParameters = sharedClient.getParams();
            // Protocol version and connection/socket timeouts in milliseconds
            httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                    HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
            HttpConnectionParams.setSoTimeout(httpParameters, timeout);

            // Blocks until the server answers, a timeout expires, or setStop aborts the request.
            HttpResponse response = sharedClient.execute(postRequest);
            InputStream instream = response.getEntity().getContent();
            BufferedReader bufferReader = new BufferedReader(
                    new InputStreamReader(instream));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so the lines are joined with nothing between them before
            // parsing.
            while ((line = bufferReader.readLine()) != null) {
                sb.append(line);
            }
            Util.PrintLogInfo("", path + ": " + sb.toString());
            // The body must be a JSON object; a JSON array or other value fails the cast, and
            // malformed text throws JSONException, so both end in the general catch below.
            this.response = (JSONObject) new JSONTokener(sb.toString())
                    .nextValue();
        } catch (IOException e) {
            String errorMessage;
            String errorCode;
            // An abort from setStop also arrives as an IOException, and stopped tells it apart
            // from a connection failure: ERR99998 for a stop, ERR00001 for a failure.
            if (!stopped) {
                errorMessage = context.getResources().getString(
                        R.string.alert_content_connection);
                errorCode = "ERR00001";
            } else {
                errorMessage = context.getResources().getString(
                        R.string.alert_content_connection_stopped);
                errorCode = "ERR99998";
            }
            Util.PrintLogInfo(logTag, "IOException Error ReadData : "
                    + errorMessage);
            try {
                response = new JSONObject();
                response.put("errorCode", errorCode);
                response.put("error", errorMessage);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            // Any other exception, such as a parse failure or a wrong body type, is reported as
            // ERR99999.
            String error = context.getResources().getString(2131165283);
            Util.PrintLogInfo(logTag, "Exception Error ReadData : " + error);
            try {
                response = new JSONObject();
                response.put("errorCode", "ERR99999");
                response.put("error", error);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        // Cleared so that a setStop after the request has finished has nothing to abort.
        postRequest = null;
    }

    /**
     * Builds a throwaway default client only to borrow its params and scheme registry, then wraps
     * them in a ThreadSafeClientConnManager so the one shared client can serve requests from
     * several threads.
     */
    public DefaultHttpClient getThreadSafeClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        ClientConnectionManager mgr = client.getConnectionManager();
        HttpParams params = client.getParams();
        client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
                mgr.getSchemeRegistry()), params);
        return client;
    }

    /**
     * Replaces the shared client for all instances, which also drops its cookie store, and clears
     * the login and upload values.
     */
    public void reConnection() {
        if (sharedClient != null) {
            sharedClient = null;
        }
        sharedClient = getThreadSafeClient();
        sharedClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
                CookiePolicy.BROWSER_COMPATIBILITY);
        loginValue = null;
        uploadValue = null;
    }

    @Override
    public void run() {
        // Gives this thread a message queue and blocks in its loop until the looper is quit.
        Looper.prepare();
        Looper.loop();
    }

    public void sendDataWithFiles() {
        int timeout;
        if (timeoutOverride != 0) {
            timeout = timeoutOverride;
        } else {
            timeout = defaultTimeout;
        }
        try {
            postRequest = new HttpPost(serverAddress + path);
            Util.PrintLogInfo(logTag, "sendDataWithFiles : " + serverAddress + path);
            MultipartEntity entity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            // Pairs with a null value are skipped entirely.
            for (NameValuePair nameValuePair : formParams) {
                if (nameValuePair.getValue() != null) {
                    // parameters named "file..." also carry the file itself
                    if (nameValuePair.getName().indexOf("file") == 0) {
                        // The value is split at its last '/'; for example, "/sdcard/a/b.jpg" gives
                        // parent "/sdcard/a" and child "/b.jpg", which File joins back into the
                        // same path. A value with no '/' makes substring throw, which ends in
                        // ERR99999.
                        final int index = nameValuePair.getValue().lastIndexOf("/");
                        final String filePath = nameValuePair.getValue().substring(0, index);
                        final String file_name = nameValuePair.getValue().substring(index);
                        final File file = new File(filePath, file_name);
                        final FileBody bin = new FileBody(file);
                        entity.addPart(nameValuePair.getName(), bin);
                    }
                    // Every non-null pair is also sent as a UTF-8 text part, so a "file..." name
                    // carries both the file and its path string.
                    entity.addPart(nameValuePair.getName(),
                            new StringBody(nameValuePair.getValue(), Charset.forName("UTF-8")));
                }
            }
            postRequest.setEntity(entity);

            // Protocol version and connection/socket timeouts in milliseconds
            HttpParams httpParameters = sharedClient.getParams();
            httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                    HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
            HttpConnectionParams.setSoTimeout(httpParameters, timeout);

            HttpResponse response = sharedClient.execute(postRequest);
            InputStream instream = response.getEntity().getContent();
            BufferedReader bufferReader = new BufferedReader(
                    new InputStreamReader(instream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferReader.readLine()) != null) {
                sb.append(line);
            }
            Util.PrintLogInfo("", path + ": " + sb.toString());
            this.response = (JSONObject) new JSONTokener(sb.toString())
                    .nextValue();
        } catch (IOException e) {
            String errorMessage;
            String errorCode;
            if (!stopped) {
                errorMessage = context.getResources().getString(
                        R.string.alert_content_connection);
                errorCode = "ERR00001";
            } else {
                errorMessage = context.getResources().getString(
                        R.string.alert_content_connection_stopped);
                errorCode = "ERR99998";
            }
            Util.PrintLogInfo(logTag, "IOException Error ReadData : "
                    + errorMessage);
            try {
                response = new JSONObject();
                response.put("errorCode", errorCode);
                response.put("error", errorMessage);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            String error = context.getResources().getString(
                    R.string.alert_content_connection);
            Util.PrintLogInfo(logTag, "Exception Error ReadData : " + error);
            try {
                response = new JSONObject();
                response.put("errorCode", "ERR99999");
                response.put("error", error);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        postRequest = null;
    }

    public void setStop() {
        // Set before the abort, so the resulting IOException is reported as ERR99998; the local
        // copy keeps a null written by the request thread between the check and abort from causing
        // a NullPointerException.
        stopped = true;
        HttpPost request = postRequest;
        if (request != null) {
            request.abort();
            Util.PrintLogInfo("", "setStop");
        }
    }
}
