/*
 * Takes request messages for an HttpThread, runs each one on a new worker thread and sends the
 * resulting JSON back to the thread's replyHandler. A message's obj is a List of NameValuePair
 * whose first pair must be named "url" and hold the path. Its data bundle holds an http_threadno,
 * which the reply carries back so the caller can match replies to requests. Control flows from
 * handleMessage to the worker, then to executeRequest or sendDataWithFiles, and the result goes
 * back in a reply message.
 */
package net.belvano.subhashbhardwaj.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class HttpPostHandler extends Handler {
    final HttpThread thread;

    HttpPostHandler(final HttpThread thread) {
        this.thread = thread;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(final Message message) {
        // Per-request state lives on the shared HttpThread fields, so each request runs whole on its
        // own thread while it holds the class lock, one at a time; msg is a copy, since the looper
        // recycles the message once this returns.
        final Message msg = Message.obtain(message);
        new Thread() {
            public void run() {
                synchronized (HttpThread.class) {
                    // Resets per-request state; clearing stopped keeps an earlier setStop from
                    // marking this request as stopped.
                    thread.stopped = false;
                    thread.timeoutOverride = 0;
                    thread.formParams = (List<NameValuePair>) msg.obj;
                    thread.response = null;
                    thread.replyWhat = msg.what;
                    final Bundle bundle = msg.getData();
                    final int threadNo = bundle.getInt("http_threadno");
                    // When the first pair is not "url", the worker does nothing, and no reply is
                    // sent.
                    if ("url".equals(thread.formParams.get(0).getName())) {
                        thread.path = thread.formParams.get(0).getValue();
                        // Appends the device language as my_locale, so the list must allow add;
                        // the url pair stays in the list and is sent in the body too.
                        thread.formParams.add(new BasicNameValuePair("my_locale", thread.context
                                .getResources().getConfiguration().locale.getLanguage()));
                        for (NameValuePair nameValuePair : thread.formParams) {
                            if ("login".equals(nameValuePair.getName())) {
                                thread.loginValue = nameValuePair.getValue().toUpperCase();
                            }
                            if ("upload".equals(nameValuePair.getName())) {
                                thread.uploadValue = nameValuePair.getValue().toUpperCase();
                            }
                            if ("time_out".equals(nameValuePair.getName())) {
                                // A time_out value in milliseconds, such as "5000", sets both
                                // timeouts for this request only; a non-numeric value throws
                                // NumberFormatException in the worker.
                                thread.timeoutOverride = Integer.valueOf(nameValuePair.getValue());
                            }
                        }
                        // Only an "upload" value equal to UPLOAD in any letter case selects the
                        // multipart path; loginValue and uploadValue are cleared below so the next
                        // request starts without them.
                        if ("UPLOAD".equals(thread.uploadValue)) {
                            thread.sendDataWithFiles();
                        } else {
                            thread.executeRequest();
                        }
                        thread.loginValue = null;
                        thread.uploadValue = null;
                        Message reply = Message.obtain();
                        reply.what = thread.replyWhat;
                        // arg1 is 1 on every reply, errors included; failures show up as errorCode
                        // and error inside the JSON in obj.
                        reply.arg1 = 1;
                        reply.obj = thread.response;
                        Bundle messageBundle = new Bundle();
                        messageBundle.putInt("http_threadno", threadNo);
                        reply.setData(messageBundle);
                        thread.replyHandler.sendMessage(reply);
                    }
                }
            }
        }.start();
    }

}
