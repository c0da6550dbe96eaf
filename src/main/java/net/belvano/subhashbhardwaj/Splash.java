package net.belvano.subhashbhardwaj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Launcher: shows the icon and name, sends the install report through StoreCheckTask and opens
 * IbWebViewer after a short delay. finishing is set by whichever of the two acts first, so a
 * refusal from the report and the delayed start never both act.
 */
public class Splash extends Activity {

	boolean finishing = false;
	private final int delayTime = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		new StoreCheckTask(this).execute();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!finishing && !isFinishing()) {
					finishing = true;
					startActivity(new Intent(Splash.this, IbWebViewer.class));
					finish();
				}
			}
		}, delayTime);
	}
}
