/*
 * Shows the Question objects where this installation is the sender or the receiver, oldest first,
 * and sends new ones through the sendPushToAppAdmin cloud function. onCreate reads the device_name
 * extra and the installation's objectId, clears the shared list and binds the adapter before the
 * first loadQuestions. Each successful send empties the field and calls loadQuestions again, which
 * refills the list from the server, so the screen shows only what the server returns.
 */
package net.belvano.subhashbhardwaj;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.belvano.subhashbhardwaj.util.ParseUtil;
import net.belvano.subhashbhardwaj.util.Util;

/**
 * The conversation with the admin: the Question objects this installation sent or received,
 * oldest first, and a field to send a new one through the sendPushToAppAdmin cloud function.
 */
public class UserQuestion extends Activity {

	/**
	 * These are static, so the list and id outlive this activity and are shared with any other
	 * instance; onCreate and every successful load clear the list before filling it.
	 */
	static List<QuestionRow> questions = new ArrayList<QuestionRow>();
	static String currentId = "";
	private String deviceName;
	private QuestionAdapter adapter;
	private EditText editMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_question);
		deviceName = getIntent().getStringExtra("device_name");
		currentId = ParseInstallation.getCurrentInstallation().getObjectId();

		questions.clear();
		adapter = new QuestionAdapter(this);
		((ListView) findViewById(R.id.question_list)).setAdapter(adapter);
		editMessage = (EditText) findViewById(R.id.question_edit);
		((Button) findViewById(R.id.question_send)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage(editMessage.getText().toString());
			}
		});

		loadQuestions();
	}

	void loadQuestions() {
		// The two queries joined with or match a Question whether this installation sent it or
		// received it, and ordering by createdAt puts the oldest row first.
		List<ParseQuery<ParseObject>> either = new ArrayList<ParseQuery<ParseObject>>();
		either.add(ParseQuery.getQuery("Question").whereEqualTo("sendUserId", currentId));
		either.add(ParseQuery.getQuery("Question").whereEqualTo("receiveUserId", currentId));
		ParseQuery<ParseObject> query = ParseQuery.or(either);
		query.orderByAscending("createdAt");
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> list, ParseException e) {
				if (e != null) {
					Util.showToast(UserQuestion.this, e.toString());
					return;
				}
				// The list is cleared again inside the callback, so a reload after a send replaces
				// the rows rather than appending duplicates; on error the old rows stay.
				questions.clear();
				for (ParseObject o : list) {
					QuestionRow row = new QuestionRow(UserQuestion.this);
					// Slot order: 0 sender id, 1 receiver id, 2 send date, 3 package name, 4
					// message, 5 sender nick.
					row.values[0] = o.getString("sendUserId");
					row.values[1] = o.getString("receiveUserId");
					row.values[2] = o.getString("sendDate");
					row.values[3] = o.getString("packageName");
					row.values[4] = o.getString("message");
					row.values[5] = o.getString("sendUserNick");
					questions.add(row);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	void sendMessage(String message) {
		// Null or blank input does nothing: "   " trims to "" and returns before any call is made.
		if (message == null || "".equals(message.trim())) return;

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("packageName", getPackageName());
		map.put("sendUserId", currentId);
		map.put("sendUserNick", deviceName);
		map.put("message", message);
		// sendDate is the text from ParseUtil.getToday in "yyyy.MM.dd HH:mm" form, not a Parse
		// date.
		map.put("sendDate", ParseUtil.getToday());
		ParseCloud.callFunctionInBackground("sendPushToAppAdmin", map, new FunctionCallback<String>() {
			@Override
			public void done(String s, ParseException e) {
				// On failure the typed text is kept so it can be sent again; on success the field
				// is emptied and the list reloaded.
				if (e != null) {
					Util.showToast(UserQuestion.this, e.toString());
				} else {
					editMessage.setText("");
					loadQuestions();
				}
			}
		});
	}
}
