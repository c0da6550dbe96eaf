package net.belvano.subhashbhardwaj;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import net.belvano.subhashbhardwaj.util.Util;

/**
 * Stores a pushed notice for IbWebViewer.showNotice and posts its notification. The push data
 * carries alert, title and objectId, the id of the PushInfo object that counts the notice.
 */
public class PushReceiver extends ParsePushBroadcastReceiver {

	@Override
	protected void onPushReceive(Context context, Intent intent) {
		try {
			JSONObject data = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
			String alert = data.optString("alert");
			String title = data.optString("title", context.getString(R.string.app_name));

			Util.SetSharedPreferences(context, "NotiMessage", alert);
			Util.SetSharedPreferences(context, "NotiObjectid", data.optString("objectId"));
			Util.SetSharedPreferences(context, "NotiDisplay", "Y");
			Util.SetNotification(context, title, alert);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
