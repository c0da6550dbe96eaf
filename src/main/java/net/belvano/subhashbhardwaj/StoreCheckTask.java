/*
 * Reports how this install was obtained to a logging server and closes the splash screen when the
 * server answers with a stop flag. onPreExecute, on the UI thread, builds the HTTP client and
 * gathers the package name, installer package, first install time and the signing certificate's
 * CN, O and OU fields. doInBackground posts those fields as a form and parses the JSON reply into
 * shouldFinish, which onPostExecute reads to finish the Splash. The fields are the only link
 * between the stages, so collectAppInfo must run before sendInstallInfo.
 */
package net.belvano.subhashbhardwaj;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import net.belvano.subhashbhardwaj.util.Util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class StoreCheckTask extends AsyncTask<Integer, Void, Void> {

    final Splash splash;
    private final String cookiePolicyKey;
    /**
     * Built in onPreExecute; if sendInstallInfo ran before that, getParams would throw and the
     * generic catch would only log it.
     */
    private DefaultHttpClient httpClient = (DefaultHttpClient) null;
    /**
     * Used for both the connect and the socket read timeout, in milliseconds, so each may wait up
     * to 20 seconds.
     */
    private int timeoutMs = 20000;
    /**
     * Sent as log_original_name next to the runtime package name sent as log_eng_name.
     */
    private String appPackage = "com.example.webapp";
    private String packageName = null;
    private String signInfo = null;
    private String marketName = null;
    private String installDate = null;
    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private boolean shouldFinish = false;

    StoreCheckTask(Splash splash) {
        this.splash = splash;
        this.cookiePolicyKey = "http.protocol.cookie-policy";
    }

    /**
     * A NameNotFoundException skips every remaining lookup and a CertificateException skips only
     * the signer text; whatever was not yet set stays null and is still sent.
     */
    private void collectAppInfo() {
        PackageManager pm = splash.getPackageManager();
        this.packageName = this.splash.getPackageName();
        try {
            this.marketName = pm.getInstallerPackageName(this.packageName);
            this.installDate = Util.GetDateTime(pm.getPackageInfo(this.packageName, 0).firstInstallTime, "yyyyMMddHHmmss");
            Signature[] arrSignature = pm.getPackageInfo(this.packageName, PackageManager.GET_SIGNATURES).signatures;
            byte[] cert = arrSignature[0].toByteArray();
            InputStream input = new ByteArrayInputStream(cert);
            try {
                X509Certificate cert1 = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(input);
                X500Principal x500 = cert1.getSubjectX500Principal();
                StringBuffer sb = new StringBuffer();
                // RFC1779 output is split on ", " and only CN, O and OU parts are kept in their
                // original order, e.g. "CN=Name, OU=Dev, O=Org, C=US" becomes "CN=Name, OU=Dev,
                // O=Org".
                for (String arg1 : x500.getName("RFC1779").split(", ")) {
                    if (arg1.startsWith("CN=") || arg1.startsWith("O=") || arg1.startsWith("OU=")) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(arg1.trim());
                    }
                }
                this.signInfo = sb.toString();
            } catch (CertificateException e1) {
                e1.printStackTrace();
            }
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
        }
    }

    protected Void sendInstallInfo(Integer... params) {

        // With no connection nothing is sent and shouldFinish stays false, so the app keeps
        // running.
        if (Util.isOnline(this.splash)) {
            List nameValuePairs = new ArrayList();
            nameValuePairs.add(new BasicNameValuePair("log_original_name", this.appPackage));
            nameValuePairs.add(new BasicNameValuePair("log_eng_name", this.packageName));
            nameValuePairs.add(new BasicNameValuePair("log_signinfo", this.signInfo));
            nameValuePairs.add(new BasicNameValuePair("log_market", this.marketName));
            nameValuePairs.add(new BasicNameValuePair("log_install_date", this.installDate));
            try {
                HttpPost e;
                e = new HttpPost(this.splash.getResources().getString(R.string.LOG_URL));

                e.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpParams params1 = this.httpClient.getParams();
                params1.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
                HttpConnectionParams.setConnectionTimeout(params1, this.timeoutMs);
                HttpConnectionParams.setSoTimeout(params1, this.timeoutMs);
                HttpResponse result = this.httpClient.execute(e);
                InputStream inputStream = result.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }

                JSONTokener jsonTokener = new JSONTokener(sb.toString());
                // A reply that is not a JSON object makes this cast throw, which the generic
                // handler below logs, leaving shouldFinish false.
                JSONObject object = (JSONObject) jsonTokener.nextValue();
                if (object != null) {
                    try {
                        // isNull is true for a missing or null-valued key, so
                        // {"success":"complete","stop":"X"} finishes the app while adding
                        // "error":"x" to it does not.
                        if (object.isNull("error") && !object.isNull("success") && "complete".equals(object.getString("success")) && !object.isNull("stop") && "X".equals(object.getString("stop"))) {
                            this.shouldFinish = true;
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }

        return null;
    }

    protected void finishIfNeeded(Void result) {
        if (this.shouldFinish) {
            // onPostExecute already runs on the UI thread, so runOnUiThread runs the block at
            // once.
            this.splash.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The finishing flag on Splash limits the toast and finish to one time for
                    // whoever sets it first.
                    if (!splash.finishing) {
                        splash.finishing = true;
                        Util.showToast(splash, splash.getResources().getString(R.string.NOT_FREE_APP_ALERT));
                        splash.finish();
                    }
                }
            });
        }
    }

    @Override
    protected Void doInBackground(Integer... params) {
        return sendInstallInfo(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        finishIfNeeded(result);
    }

    /**
     * Runs on the UI thread before doInBackground, so the client and the collected app data exist
     * before the request is built.
     */
    protected void onPreExecute() {
        this.httpClient = new DefaultHttpClient();
        this.httpClient.getParams().setParameter(this.cookiePolicyKey, "compatibility");
        this.collectAppInfo();
    }
}
