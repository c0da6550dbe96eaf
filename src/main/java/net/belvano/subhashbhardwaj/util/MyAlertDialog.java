package net.belvano.subhashbhardwaj.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.belvano.subhashbhardwaj.R;

/**
 * The app's dialogs; every text comes from the string resources.
 */
public class MyAlertDialog {

	private final Context context;
	private EditText editAnswer;

	public MyAlertDialog(Context context) {
		this.context = context;
	}

	private AlertDialog.Builder builder() {
		return new AlertDialog.Builder(context).setTitle(R.string.app_name);
	}

	/** The exit question: ok finishes, cancel closes. */
	public void confirmFinish(DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		builder().setMessage(R.string.finish_message)
				.setPositiveButton(R.string.btn_ok, ok)
				.setNegativeButton(R.string.btn_cancel, cancel)
				.show();
	}

	/** The install report's refusal; its one button finishes the app and it can't be cancelled away. */
	public void message(DialogInterface.OnClickListener ok) {
		builder().setMessage(R.string.stop_message)
				.setCancelable(false)
				.setPositiveButton(R.string.btn_ok, ok)
				.show();
	}

	/** A pushed notice, returned unshown: cancel stops it showing again, yes only closes it. */
	public AlertDialog displayNotice(String msg, DialogInterface.OnClickListener cancel, DialogInterface.OnClickListener yes) {
		return new AlertDialog.Builder(context).setTitle(R.string.notice_title)
				.setMessage(msg)
				.setNegativeButton(R.string.btn_no_more, cancel)
				.setPositiveButton(R.string.btn_ok, yes)
				.create();
	}

	/** A prompt with a text field of the given input type holding value; OK calls listener. */
	public void dialog(DialogInterface.OnClickListener listener, String title, String prompt, String value, int type) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView label = new TextView(context);
		label.setText(prompt);
		layout.addView(label);
		editAnswer = new EditText(context);
		editAnswer.setInputType(type);
		if (value != null) editAnswer.setText(value);
		layout.addView(editAnswer);

		new AlertDialog.Builder(context).setTitle(title)
				.setView(layout)
				.setPositiveButton(R.string.btn_ok, listener)
				.setNegativeButton(R.string.btn_cancel, null)
				.show();
	}

	/** What was typed in the last prompt. */
	public String getEditAnswer() {
		return editAnswer == null ? null : editAnswer.getText().toString();
	}

	/** A page failed to load: exit or retry. */
	public void error(DialogInterface.OnClickListener exit, DialogInterface.OnClickListener retry) {
		builder().setMessage(R.string.error_message)
				.setCancelable(false)
				.setNegativeButton(R.string.btn_exit, exit)
				.setPositiveButton(R.string.btn_retry, retry)
				.show();
	}

	/** OK / cancel before an action such as saving an image. */
	public void confirm(String message, DialogInterface.OnClickListener ok) {
		builder().setMessage(message)
				.setPositiveButton(R.string.btn_ok, ok)
				.setNegativeButton(R.string.btn_cancel, null)
				.show();
	}

	/** A page asks for the location: OK allows it, cancel refuses it, for this request only. */
	public void allowLocation(final String origin, final GeolocationPermissions.Callback callback) {
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
			}
		};
		builder().setMessage(context.getString(R.string.location_message, origin))
				.setCancelable(false)
				.setPositiveButton(R.string.btn_ok, answer)
				.setNegativeButton(R.string.btn_cancel, answer)
				.show();
	}

	/** A page's JS confirm: OK confirms the result, cancel or back cancels it. */
	public void confirm(String message, final JsResult result) {
		builder().setMessage(message)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				})
				.show();
	}
}
