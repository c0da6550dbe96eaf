/*
 * Stand-in for Google's YouTube player API, which no registry here serves and which plays through
 * the YouTube app: just the members this app calls. Not the real library.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
