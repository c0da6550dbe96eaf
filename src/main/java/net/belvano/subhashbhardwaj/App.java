package net.belvano.subhashbhardwaj;

import android.app.Application;

import com.parse.Parse;

/**
 * Initialises the Parse SDK once for the whole app, from the app id and server URL resources.
 */
public class App extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.server(getString(R.string.parse_server_url))
				.build());
	}
}
