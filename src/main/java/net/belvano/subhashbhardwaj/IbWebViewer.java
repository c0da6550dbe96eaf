/*
 * Shows a full-screen web view inside a configurable menu. Comma-separated string resources supply
 * the menu labels, actions, icons and extras, and saved preferences pick where the button bar sits
 * (top, bottom or a popup) and which corner holds a floating arc button that opens a context menu.
 * onCreate reads the ads flag and creates the ad and dialog helpers. setControl then builds the
 * views, configures the web view, loads the first menu entry and starts the background work: a
 * delayed install report, an installation-id broadcast, a device-name fetch and a pending notice.
 * Button clicks, context-menu picks, options-menu items and 'Web2app_' URLs all end in
 * reservedAction or LoadUrl. The option dialog saves new menu choices and calls setControl again,
 * which rebuilds every view.
 */
package net.belvano.subhashbhardwaj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import net.belvano.subhashbhardwaj.html5.HTML5WebView;
import net.belvano.subhashbhardwaj.myad.MyAd;
import net.belvano.subhashbhardwaj.util.MyAlertDialog;
import net.belvano.subhashbhardwaj.util.Util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Menu state lives in parallel arrays indexed by menu position. After buildMenu, menuLabels,
 * menuActions, menuIcons and menuExtras all hold menuCount entries, and context-menu item ids
 * reuse the same indexes.
 */
public class IbWebViewer extends Activity {

	LinearLayout menuContainer;
	HTML5WebView webView;
	private FrameLayout webContainer;
	private MyAd ad;
	MyAlertDialog alertDialog;
	AlertDialog noticeDialog;
	String[] menuLabels;
	private String[] menuActions;
	private String[] menuIcons;
	private String[] menuExtras;
	private int menuCount;
	/**
	 * Set by buildMenu. It is true when any non-reserved entry names an icon, or when there is no
	 * non-reserved entry at all. It decides whether every button gets an icon slot or a plain
	 * fixed height.
	 */
	private boolean useMenuIcons;
	private ImageView menuIcon;
	RelativeLayout rootLayout;
	PopupWindow popupWindow;
	private LinearLayout topMenuBar;
	private LinearLayout popupContent;
	String menuType;
	/**
	 * Spinner positions in DisplayOption map straight onto these indexes, and index 2 is 'none'.
	 * 'popup' is not listed, so it can only come from the default menu type resource, and
	 * GetMenuInfo then leaves menuTypeIndex unchanged.
	 */
	String[] menuTypes = { "line_top", "line_bottom", "none" };
	int menuTypeIndex = 0;
	/**
	 * Index 4 is 'none'. DisplayOption refuses type index 2 together with arc index 4, so some way
	 * to reach the menu always stays.
	 */
	String[] arcPositions = { "arc_left_top", "arc_right_top", "arc_right_bottom", "arc_left_bottom", "none" };
	private String arcPosition;
	private ProgressBar progressBar;
	private boolean showAds;
	int arcPositionIndex = 0;
	/**
	 * Spinner picks wait here until the dialog's set button copies them into menuTypeIndex and
	 * arcPositionIndex. Cancelling leaves the saved indexes untouched.
	 */
	int selectedTypeIndex = 0;
	int selectedArcIndex = 0;
	/**
	 * Only a starting value. setControl replaces it with a random delay before scheduling the
	 * install report.
	 */
	private int delayTime = 10*1000;	// milli seconds => 10 seconds
	/**
	 * Filled asynchronously by GetDeviceName or SetDeviceName and stays null until then.
	 * contactAdmin and sendInstallId treat null and empty the same way.
	 */
	public String deviceName = null;
	/**
	 * Created only when there are more than five entries. ShowContextMenu checks it for null
	 * before scrolling the popup.
	 */
	HorizontalScrollView scrollView = null;



	/**
	 * Builds the whole view tree from scratch and installs it with setContentView. It must run
	 * before setWebView, which uses the webView, menuIcon and menuContainer created here. The
	 * saved menu type and arc position are read first because almost every layout rule below
	 * branches on them.
	 */
	private void buildMenu() {
		// Build Top Menu
		menuType = GetMenuInfo();
		arcPosition = GetArcMenuInfo();

		// The label count fixes menuCount. Shorter action, icon or extra lists are padded with
		// empty strings and longer ones are cut off; for example, labels 'A,B,C' with actions
		// 'x,y' give menuActions {x, y, ''}. String.split drops trailing empty fields, so a
		// trailing comma adds no entry.
		menuLabels = getString(R.string.menu_labels).split(",");
		menuCount = menuLabels.length;
		menuActions = new String[menuCount];
		menuIcons = new String[menuCount];
		menuExtras = new String[menuCount];

		String[] tmpActions = getString(R.string.menu_actions).split(",");
		String[] tmpIcons = getString(R.string.menu_icons).split(",");
		String[] tmpExtras = getString(R.string.menu_extras).split(",");

		for(int i = 0; i < menuCount; i++) {
			if(tmpActions.length > i) menuActions[i] = tmpActions[i]; else menuActions[i] = "";
			if(tmpIcons.length > i) menuIcons[i] = tmpIcons[i]; else menuIcons[i] = "";
			if(tmpExtras.length > i) menuExtras[i] = tmpExtras[i]; else  menuExtras[i] = "";
		}

		useMenuIcons = false;
		int nonReserved = 0;

		// Only non-reserved labels count, both for the total and for the icon check.
		for(int i = 0; i < menuCount; i++) {
			if(menuLabels[i] != null && Util.isnotReservedMenu(menuLabels[i])) {
				if(menuIcons[i] != null && !"".equals(menuIcons[i])) useMenuIcons = true;
				nonReserved++;
			}
		}

		// With no non-reserved entry at all, icons are forced on so that a menu of reserved
		// commands still gets the icon-height layout.
		if(!useMenuIcons && nonReserved < 1) useMenuIcons = true;

		// root container
		rootLayout = new RelativeLayout(this);
		LinearLayout.LayoutParams rootLayoutListParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT );
		rootLayout.setLayoutParams( rootLayoutListParams );
		rootLayout.setGravity(Gravity.BOTTOM);
		rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));

		// top menu bar
		topMenuBar = new LinearLayout(this);

		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// 'popup' and 'none' both fall to the last branch and pin the bar to the bottom. For
		// 'none' the bar is never added, and for 'popup' it is added and then hidden at the end.
		if(menuType.equals("line_top"))
			llp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		else if(menuType.equals("line_bottom"))
			llp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		else
			llp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

		topMenuBar.setLayoutParams(llp);
		topMenuBar.setGravity(Gravity.FILL);
		topMenuBar.setOrientation(LinearLayout.HORIZONTAL);
		topMenuBar.setBackgroundColor(Color.parseColor(getString(R.string.menu_bar_bg)));

		// In popup mode the buttons go into popupContent instead of the bar, and that content
		// later becomes the PopupWindow.
		if(menuType.equals("popup")) {
			popupContent = new LinearLayout(this);
			LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			popupContent.setLayoutParams(llp1);

			LinearLayout contentMenuBar = popupContent;

			// Above five entries the buttons are wrapped in a horizontal scroll view, so each
			// keeps a fifth of the screen width instead of shrinking.
			if(menuCount > 5) {
				scrollView = new HorizontalScrollView(this);
				LinearLayout.LayoutParams llp11 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				scrollView.setLayoutParams(llp11);
				scrollView.setBackgroundColor(Color.parseColor(getString(R.string.menu_bar_bg)));
				scrollView.setHorizontalScrollBarEnabled(false);
				popupContent.addView(scrollView);

				contentMenuBar = new LinearLayout(this);
				LinearLayout.LayoutParams llp111 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				contentMenuBar.setLayoutParams(llp111);
				contentMenuBar.setBackgroundColor(Color.parseColor(getString(R.string.menu_bar_bg)));
				scrollView.addView(contentMenuBar);
			}

			contentMenuBar.setBackgroundColor(Color.parseColor(getString(R.string.menu_bar_bg)));

			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// For six or more entries a button is a fifth of the screen width; otherwise the width
			// is split evenly. Util.GetPx(this, 2) is then subtracted to leave room for the
			// margins on each side. On a 1080px screen with 4 entries the base is 270px, and with
			// 8 entries it is 216px.
			int width = menuCount > 5 ?
					(displaymetrics.widthPixels/5)-Util.GetPx(this, 2) :
					(displaymetrics.widthPixels/menuCount)-Util.GetPx(this, 2);

			LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
					width,
					LinearLayout.LayoutParams.FILL_PARENT );
			rlp.gravity =  Gravity.CENTER;
			rlp.setMargins(Util.GetPx(this, 1), Util.GetPx(this, 1), Util.GetPx(this, 1), Util.GetPx(this, 1));

			// styleMenuButton takes a 1-based position. It subtracts one again when indexing the
			// arrays, and it uses the 1-based number in the icon resource name.
			for(int i = 0; i < menuCount; i++) {
				Button btnMenu = new Button(this);
				btnMenu.setLayoutParams(rlp);
				btnMenu.setBackgroundResource(R.drawable.btn_menu);
				contentMenuBar.addView(btnMenu);
				styleMenuButton(btnMenu, (i+1));
			}
			int width1 = displaymetrics.widthPixels;
			int height1 = Util.GetPx(this, 50);
			Util.PrintLogInfo("", "popupHeight: " + String.valueOf(height1));

			// A focusable popup spans the full width. A background drawable is set so touches
			// outside can dismiss it, and the height is then switched to wrap content.
			popupWindow = new PopupWindow(popupContent, width1, height1, true);
			popupWindow.setOutsideTouchable(true);
			Drawable d = getResources().getDrawable(R.drawable.menu_empty);
			popupWindow.setBackgroundDrawable(d);
			popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		} else {
			// The line modes, and 'none', put the buttons directly into topMenuBar. They use the
			// same scroll wrapping and width rule as the popup branch.
			LinearLayout contentMenuBar = topMenuBar;

			if(menuCount > 5) {
				scrollView = new HorizontalScrollView(this);
				LinearLayout.LayoutParams llp11 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				scrollView.setLayoutParams(llp11);
				scrollView.setBackgroundColor(Color.parseColor(getString(R.string.menu_bar_bg)));
				scrollView.setHorizontalScrollBarEnabled(false);
				topMenuBar.addView(scrollView);

				contentMenuBar = new LinearLayout(this);
				LinearLayout.LayoutParams llp111 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				contentMenuBar.setLayoutParams(llp111);
				contentMenuBar.setBackgroundColor(Color.parseColor(getString(R.string.menu_bar_bg)));
				scrollView.addView(contentMenuBar);
			}

			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int width = menuCount > 5 ?
					(displaymetrics.widthPixels/5)-Util.GetPx(this, 2) :
					(displaymetrics.widthPixels/menuCount)-Util.GetPx(this, 2);

			LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
					width,
					LinearLayout.LayoutParams.FILL_PARENT );
			rlp.gravity =  Gravity.CENTER;
			rlp.setMargins(Util.GetPx(this, 1), Util.GetPx(this, 1), Util.GetPx(this, 1), Util.GetPx(this, 1));

			for(int i = 0; i < menuCount; i++) {
				Button btnMenu = new Button(this);
				btnMenu.setLayoutParams(rlp);
				btnMenu.setBackgroundResource(R.drawable.btn_menu);
				contentMenuBar.addView(btnMenu);
				styleMenuButton(btnMenu, (i+1));
			}
		}
		// Fixed ids let the ad container, web container and arc menu place themselves relative to
		// the bar with ABOVE and BELOW rules.
		topMenuBar.setId(100001);
		if(!menuType.equals("none")) rootLayout.addView(topMenuBar);

		// container for ads
		LinearLayout adContainer = new LinearLayout(this);
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The ad strip goes on the side opposite a line menu. For arc layouts it goes opposite the
		// arc corner; for example, 'arc_right_top' puts the ads at the bottom.
		if(menuType.equals("none") && arcPosition.equals("none")) {
			// none bottom
			adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		} else if(menuType.equals("line_top")) {
			adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		} else if(menuType.equals("line_bottom")) {
			adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		} else {
			// arc positions
			if(arcPosition.indexOf("top") >= 0) {
				adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			} else {
				adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			}
		}
		adContainer.setLayoutParams(adParams);
		adContainer.setId(100002);
		rootLayout.addView(adContainer);

		// Web View container
		webContainer = new FrameLayout(this);
		RelativeLayout.LayoutParams layoutParamsMulti = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		// The web container fills the space between the bar and the ad strip. With 'none' or
		// 'popup' only the ad strip constrains it, because the bar is absent or hidden.
		if(menuType.equals("none") && arcPosition.equals("none")) {
			// none bottom : ad container below the Web View container
			layoutParamsMulti.addRule(RelativeLayout.ABOVE, adContainer.getId());
		} else if(menuType.equals("line_top")) {
			layoutParamsMulti.addRule(RelativeLayout.BELOW, topMenuBar.getId());
			layoutParamsMulti.addRule(RelativeLayout.ABOVE, adContainer.getId());
		} else if(menuType.equals("line_bottom")) {
			layoutParamsMulti.addRule(RelativeLayout.ABOVE, topMenuBar.getId());
			layoutParamsMulti.addRule(RelativeLayout.BELOW, adContainer.getId());
		} else {
			// arc positions
			if(arcPosition.indexOf("top") >= 0) {
				layoutParamsMulti.addRule(RelativeLayout.ABOVE, adContainer.getId());
			} else {
				layoutParamsMulti.addRule(RelativeLayout.BELOW, adContainer.getId());
			}
		}

		if (webView != null) webView.destroy();
		// HTML5WebView is given its parent first. The view added to the container is its
		// getRootView result, not the web view itself, so the sizing applies to that root.
		webView = new HTML5WebView(this);
		webView.SetParentLayout(webContainer);
		View mainView = webView.getRootView();
		FrameLayout.LayoutParams paramsMain = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		mainView.setLayoutParams(paramsMain);
		webContainer.addView(mainView);
		webContainer.setLayoutParams( layoutParamsMulti );
		rootLayout.addView(webContainer);

		// Centred over the whole layout and handed to the web view through SetProgressBar. LoadUrl
		// hides it directly for built-in commands, because no page loads for them.
		progressBar = new ProgressBar(this);
		RelativeLayout.LayoutParams progressParam = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		progressParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		progressParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		progressBar.setLayoutParams(progressParam);

		rootLayout.addView(progressBar);

		webView.SetProgressBar(progressBar);

		/*************  arc menu  *******************/
		menuContainer = new LinearLayout(this);
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// With a line menu and ads shown, the arc container is boxed between the bar and the ad
		// strip. Without ads it is pinned to the edge opposite the bar. In the other modes its top
		// or bottom comes from the arc position.
		if(menuType.equals("line_top")) {
			if(showAds) {
				rlp2.addRule(RelativeLayout.BELOW, topMenuBar.getId());
				rlp2.addRule(RelativeLayout.ABOVE, adContainer.getId());
			} else {
				rlp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
		} else if(menuType.equals("line_bottom")) {
			if(showAds) {
				rlp2.addRule(RelativeLayout.ABOVE, topMenuBar.getId());
				rlp2.addRule(RelativeLayout.BELOW, adContainer.getId());
			} else {
				rlp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
		} else {
			if ("arc_left_top".equals(arcPosition) || "arc_right_top".equals(arcPosition)) {
				rlp2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			} else {
				rlp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			}
		}
		// The horizontal edge comes from 'left' or 'right' in the arc position. 'none' adds no
		// rule, and the container is hidden below.
		if("arc_left_top".equals(arcPosition)) {
			rlp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		} else if("arc_right_top".equals(arcPosition)) {
			rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		} else if("arc_right_bottom".equals(arcPosition)) {
			rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		} else if("arc_left_bottom".equals(arcPosition)) {
			rlp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		}
		rlp2.setMargins(Util.GetPx(this, 5), Util.GetPx(this, 5), Util.GetPx(this, 5), Util.GetPx(this, 5));

		menuContainer.setLayoutParams(rlp2);

		menuIcon = new ImageView(this);
		LinearLayout.LayoutParams layoutParamsMenuIcon = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT );
		if("arc_left_top".equals(arcPosition)) {
			layoutParamsMenuIcon.gravity =  Gravity.TOP;
		} else if("arc_right_top".equals(arcPosition)) {
			layoutParamsMenuIcon.gravity =  Gravity.TOP;
		} else if("arc_right_bottom".equals(arcPosition)) {
			layoutParamsMenuIcon.gravity =  Gravity.BOTTOM;
		} else if("arc_left_bottom".equals(arcPosition)) {
			layoutParamsMenuIcon.gravity =  Gravity.BOTTOM;
		}
		menuIcon.setLayoutParams( layoutParamsMenuIcon );
		menuIcon.setImageDrawable(getResources().getDrawable(R.drawable.r_arc));
		menuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowContextMenu();
			}
		});
		menuContainer.addView(menuIcon);
		rootLayout.addView(menuContainer);
		if(arcPosition.equals("none")) menuContainer.setVisibility(View.GONE);

		setContentView(rootLayout);
		// When ads are off the strip is hidden but stays in the tree, so the id-based rules that
		// refer to it still resolve.
		if(!showAds) {
			adContainer.setVisibility(View.GONE);
		} else {
			ad.makeImageView(adContainer);
		}

		// Popup mode keeps the bar in the layout for its id but hides it; its buttons live only in
		// popupWindow.
		if(menuType.equals("popup")) {
			topMenuBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Labels such as 'ib_home' are reserved commands and are shown with localized text; any other
	 * label is shown as written. Colors come from string resources through Color.parseColor, which
	 * throws on a malformed value.
	 */
	private void styleMenuButton(Button btn, int i) {
		String menuFontColor = getString(R.string.menu_color);
		String menuBGColor = getString(R.string.menu_bg);

		if ("ib_option".equals(menuLabels[i - 1])) {
			btn.setText(getResources().getString(R.string.menu_option));
		} else if ("ib_all".equals(menuLabels[i - 1])) {
			btn.setText(getResources().getString(R.string.menu_all));
		} else if ("ib_finish".equals(menuLabels[i - 1])) {
			btn.setText(getResources().getString(R.string.menu_exit));
		} else if ("ib_publisher".equals(menuLabels[i - 1])) {
			btn.setText(getResources().getString(R.string.menu_notice));
		} else if ("ib_home".equals(menuLabels[i - 1])) {
			btn.setText(getResources().getString(R.string.menu_home));
		} else if ("ib_talkwithadmin".equals(menuLabels[i - 1])) {
			btn.setText(getResources().getString(R.string.menu_admin));
		} else {
			btn.setText(menuLabels[i - 1]);
		}
		btn.setTextColor(Color.parseColor(menuFontColor));
		btn.setBackgroundColor(Color.parseColor(menuBGColor));

		int id_empty = getResources().getIdentifier("menu_empty", "drawable", getPackageName());

		// Icons are found by naming convention: the drawable 'd' plus the 1-based position
		// (position 3 uses d3). It is decoded and scaled to a GetPx(this, 48) square and placed
		// above the text. Entries without an icon get menu_empty so that all buttons line up.
		if(useMenuIcons) {
			if(menuIcons[i - 1] != null && !"".equals(menuIcons[i-1]) ) {
				int id_source = getResources().getIdentifier("d"+String.valueOf(i), "drawable", getPackageName());

				Bitmap b = Util.decodeSampledBitmapFromResource(getResources(), id_source, Util.GetPx(this, 48), Util.GetPx(this, 48));
				Bitmap bmpResized = Bitmap.createScaledBitmap(b, Util.GetPx(this, 48), Util.GetPx(this, 48), true);
				Drawable d = new BitmapDrawable(getResources(), bmpResized);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				btn.setCompoundDrawables(null, d, null, null);

			} else {
				Drawable d = getResources().getDrawable(R.drawable.menu_empty);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				btn.setCompoundDrawables(null, d, null, null);
			}
		} else {
			// Text-only buttons get a fixed height instead of an icon slot.
			btn.setHeight(Util.GetPx(this, 48));
			btn.setCompoundDrawables(null, null, null, null);
		}

		// A click dispatches on the label, not on the action, and then closes the popup if one is
		// showing.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reservedAction(menuLabels[i - 1], (i-1));
				if (menuType.equals("popup") && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
	}

	/**
	 * Queues a system DownloadManager job into the public Downloads folder, named after the URL's
	 * last path segment. The text after the final dot picks the MIME type: '.../photo.JPG' gives
	 * 'jpg' and so image/jpeg. With no dot, lastIndexOf returns -1 and the whole segment is used
	 * as the extension. The folder is created before the enqueue.
	 */
	final void downloadFile(final String file) {
		MimeTypeMap myMime = MimeTypeMap.getSingleton();
		DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		Uri downloadUri = Uri.parse(file);

		int idx = downloadUri.getLastPathSegment().lastIndexOf(".");
		int len = downloadUri.getLastPathSegment().length();
		String ext = downloadUri.getLastPathSegment().substring(idx+1, len).toLowerCase();
		String mimeType = myMime.getMimeTypeFromExtension(ext);
		final DownloadManager.Request request = new DownloadManager.Request(downloadUri);

		request.setTitle(downloadUri.getLastPathSegment());
		request.setDescription(file);
		request.setMimeType(mimeType);

		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadUri.getLastPathSegment());
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		folder.mkdirs();

		downloadManager.enqueue(request);
	}

	/**
	 * Registered in onResume and unregistered in onPause, so it acts only while the activity is in
	 * the foreground. Each download-complete broadcast opens the system downloads list.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
 		public void onReceive(Context c, Intent i) {
			startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
 		}
	};

	private void confirmExit() {
		// The cancel listener is empty and leaves closing to the dialog itself.
		alertDialog.confirmFinish(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	private void showIntro() {
		// Loads intro.html from the assets as a local page.
		LoadUrl("/intro.html", 1);
	}

	/**
	 * There are three outcomes. Admins, marked by a saved 'AppAdmin' preference or that device
	 * name, get a not-available toast. A user with a device name opens UserQuestion with it.
	 * Otherwise SetDeviceName asks for a name first and opens UserQuestion after saving it.
	 */
	private void contactAdmin() {
		if("Y".equals(Util.GetSharedPreferences(this, "AppAdmin"))) {
			Util.showToast(this, getResources().getString(R.string.admin_not_available));
		} else if(deviceName != null && !"".equals(deviceName)) {
			if("AppAdmin".equals(deviceName)) {
				Util.showToast(this, getResources().getString(R.string.admin_not_available));
			} else {
				Intent intent = new Intent(this, UserQuestion.class);
				intent.putExtra("device_name", deviceName);
				startActivity(intent);
			}
		} else {
			SetDeviceName();
			Util.showToast(this, getResources().getString(R.string.admin_set_devicename));
		}
	}

	/**
	 * After delayTime, onPreExecute gathers the package name, installer, first-install time and
	 * signer subject on the UI thread. doInBackground posts them as a form to the apn_url
	 * resource. If the JSON reply reports success with a stop flag, onPostExecute shows a message
	 * whose button finishes the activity.
	 */
	private void scheduleInstallReport() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<Integer, Void, Void>() {
					// Used for both the connect and the read timeout, 20 seconds each.
					private int timeoutMillis = 20000;
					private String cookiePolicyKey = "http.protocol.cookie-policy";
					private String appPackage = "net.example.webapp";
					private String packageName = null;
					private String signInfo = null;
					private String installerName = null;
					private String installDate = null;
					private DefaultHttpClient httpClient = null;
					private boolean logSent = false;

					protected Void sendAppLog(Integer... params) {
						// Offline devices skip the report entirely, and logSent stays false so
						// nothing follows.
						if(!Util.isOnline(IbWebViewer.this)) return null;		// no network connection

						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("log_original_name", appPackage));
						nameValuePairs.add(new BasicNameValuePair("log_eng_name", packageName));
						nameValuePairs.add(new BasicNameValuePair("log_signinfo", signInfo));
						nameValuePairs.add(new BasicNameValuePair("log_market", installerName));
						nameValuePairs.add(new BasicNameValuePair("log_install_date", installDate));
						try {
							HttpPost httppost = new HttpPost(IbWebViewer.this.getResources().getString(R.string.apn_url));
							httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
							HttpParams httpParams = httpClient.getParams();
							httpParams.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
							HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);
							HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);
							HttpResponse response = httpClient.execute(httppost);
							HttpEntity entity = response.getEntity();
							InputStream is = entity.getContent();
							String result;
							BufferedReader reader = new BufferedReader(new InputStreamReader(is));
							StringBuilder sb = new StringBuilder();

							// Reads the whole response body into one string and drops the line
							// breaks.
							for (; ; ) {
								String line = reader.readLine();
								if (line == null) break;
								sb.append(line);
							}

							result = sb.toString();

							// If nextValue returns something other than an object, the cast throws
							// and the general catch below handles it.
							JSONObject json = (JSONObject) new JSONTokener(result).nextValue();

							if(json != null) {
								try {
									// Every condition must hold: 'error' absent or null, success
									// equal to 'complete', and stop equal to 'Y' or 'X'. Any other
									// reply leaves the activity running.
									if(
											json.isNull("error")
													&& !json.isNull("success")
													&& "complete".equals(json.getString("success"))
													&& !json.isNull("stop")
													&& ("Y".equals(json.getString("stop")) || "X".equals(json.getString("stop")))
											) {
										logSent = true;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

						return null;
					}

					// Called from onPostExecute, which already runs on the UI thread, so
					// runOnUiThread simply runs the dialog code there.
					protected void onLogSent(Void params) {
						if(logSent) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									alertDialog.message(new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											IbWebViewer.this.finish();
										}
									});
								}
							});
						}
					}

					@Override
					protected void onPreExecute() {
						// The HTTP client and package facts are prepared on the UI thread before
						// the background call. A lookup failure leaves the fields null, and they
						// are posted that way.
						httpClient = new DefaultHttpClient();
						httpClient.getParams().setParameter(cookiePolicyKey, "compatibility");

						PackageManager pm = IbWebViewer.this.getPackageManager();
						packageName = IbWebViewer.this.getPackageName();
						try {
							installerName = pm.getInstallerPackageName(packageName);
							PackageInfo pi = pm.getPackageInfo(packageName, 0);
							installDate = Util.GetDateTime(pi.firstInstallTime, "yyyyMMddHHmmss");

							// Only the first signing certificate is read. Its subject is cut down
							// to the CN, O and OU parts, so 'CN=A, OU=B, O=C, L=D' becomes 'CN=A,
							// OU=B, O=C'.
							Signature[] sigs = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
							byte[] signature = sigs[0].toByteArray();
							ByteArrayInputStream bais1 = new ByteArrayInputStream(signature);
							try {
								CertificateFactory cf = CertificateFactory.getInstance("X509");
								X509Certificate cert = (X509Certificate) cf.generateCertificate(bais1);
								X500Principal x500 = cert.getSubjectX500Principal();
								StringBuffer sb = new StringBuffer();

								String[] arr = x500.getName(X500Principal.RFC1779).split(", ");
								for(String s : arr) {
									if(s.startsWith("CN=") || s.startsWith("O=") || s.startsWith("OU=")) {
										if(sb.length() > 0) sb.append(", ");
										sb.append(s.trim());
									}
								}
								signInfo = sb.toString();
							} catch (CertificateException e) {
								e.printStackTrace();
							}
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}

					@Override
					protected Void doInBackground(Integer... params) {
						return sendAppLog(params);
					}

					@Override
					protected void onPostExecute(Void params) {
						onLogSent(params);
					}
				}.execute();

			}
		}, delayTime);
	}

	/**
	 * Runs only while the NotiDisplay preference is 'Y'. After 100 ms it raises the receivedNo
	 * counter of the saved PushInfo object and then shows the saved message. Cancel clears the
	 * message and sets NotiDisplay to 'N'. The other button only closes the dialog, so the notice
	 * comes back on the next call.
	 */
	private void showNotice() {
		if(!"Y".equals(Util.GetSharedPreferences(IbWebViewer.this, "NotiDisplay"))) return;

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// count the notice as received
				String obId = Util.GetSharedPreferences(IbWebViewer.this, "NotiObjectid");
				if(obId != null && !"".equals(obId)) {
					ParseQuery<ParseObject> query = ParseQuery.getQuery("PushInfo");
					query.getInBackground(obId, new GetCallback<ParseObject>() {
						public void done(ParseObject pushInfo, ParseException e) {
							if (e == null) {
								pushInfo.increment("receivedNo");

								pushInfo.saveInBackground();

								// Cleared only after a successful fetch, so each stored object is
								// counted once and a failed lookup is tried again next time.
								Util.SetSharedPreferences(IbWebViewer.this, "NotiObjectid", "");
							}
						}
					});
				}
				String msg = Util.GetSharedPreferences(IbWebViewer.this, "NotiMessage");

				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Util.SetSharedPreferences(IbWebViewer.this, "NotiMessage", "");
						Util.SetSharedPreferences(IbWebViewer.this, "NotiDisplay", "N");
						noticeDialog.dismiss();
					}
				};

				DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						noticeDialog.dismiss();
					}
				};

				noticeDialog = alertDialog.displayNotice(msg, cancelListener, yesListener);
				noticeDialog.show();
			}
		}, 100);
	}

	/**
	 * Broadcasts the Parse installation id and the package name, but only when an id exists and
	 * the user is not an admin. It runs from setControl and again on every pause.
	 */
	private void sendInstallId() {
		String strObjectId = ParseInstallation.getCurrentInstallation().getObjectId();
		String strAddAdmin = Util.GetSharedPreferences(this, "AppAdmin");

		Util.PrintLogInfo("", "SendID(strObjectId): " + strObjectId);
		Util.PrintLogInfo("", "SendID(strAddAdmin): " + strAddAdmin);

		// The three device-name tests together reduce to deviceName not being 'AppAdmin'.
		if(strObjectId != null && !"".equals(strObjectId) && !"Y".equals(strAddAdmin) && (deviceName == null || "".equals(deviceName) || !"AppAdmin".equals(deviceName))) {

			Intent senderService = new Intent("android.kr.co.belvano.web2app.receiver");
			senderService.putExtra("install_id", strObjectId);
			senderService.putExtra("package_name", this.getPackageName());

			this.sendBroadcast(senderService);
		}
	}

	/**
	 * Spinner positions map directly onto the indexes of menuTypes and arcPositions. Setting a
	 * valid pair saves both preferences, removes the current root layout and calls setControl.
	 * setControl rebuilds the views, reloads the first entry and restarts the startup tasks.
	 */
	public void DisplayOption() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.option_dialog, null);

		// Menu Type Option
		Spinner typeSpinner = (Spinner) layout.findViewById(R.id.dlg_select_top_menu_type_spinner);
		ArrayAdapter<CharSequence> type_adapter = ArrayAdapter.createFromResource(this, R.array.top_menu_types, android.R.layout.simple_spinner_item);
		type_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(type_adapter);

		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedTypeIndex = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Preselects the saved type, so confirming without changes saves the same value.
		typeSpinner.setSelection(menuTypeIndex);

		// Arc Type Option
		Spinner arcSpinner = (Spinner) layout.findViewById(R.id.dlg_select_arc_position_spinner);
		ArrayAdapter<CharSequence> arc_adapter = ArrayAdapter.createFromResource(this, R.array.arc_menu_positions, android.R.layout.simple_spinner_item);
		arc_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		arcSpinner.setAdapter(arc_adapter);

		arcSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedArcIndex = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		arcSpinner.setSelection(arcPositionIndex);

		alert.setTitle(getResources().getString(R.string.menu_option));
		alert.setPositiveButton(getResources().getString(R.string.btn_set),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Type 'none' together with arc 'none' would leave no menu at all, so that
						// pair is refused with a toast and nothing is saved.
						if(selectedTypeIndex == 2 && selectedArcIndex == 4) {
							Util.showToast(IbWebViewer.this, getResources().getString(R.string.menu_none_both_error));
						} else {
							menuTypeIndex = selectedTypeIndex;
							arcPositionIndex = selectedArcIndex;

							Util.SetSharedPreferences(IbWebViewer.this, "menu_type", menuTypes[menuTypeIndex]);
							Util.SetSharedPreferences(IbWebViewer.this, "menu_arc_position", arcPositions[arcPositionIndex]);
							dialog.dismiss();

							// The old root is removed from the window's root view before
							// setControl builds and sets a new one.
							ViewGroup layout = (ViewGroup) IbWebViewer.this.findViewById(android.R.id.content).getRootView();
							layout.removeView(rootLayout);
							IbWebViewer.this.setControl();
						}
					}
				}
		);
		alert.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = alert.create();
		dialog.setView(layout, 0, 0, 0, 0);
		dialog.show();
	}

	/**
	 * A saved value wins; otherwise the default resource is used. arcPositionIndex changes only on
	 * a match, so an unknown value keeps the previous index but is still returned.
	 */
	public String GetArcMenuInfo() {
		String menu_arc = Util.GetSharedPreferences(this, "menu_arc_position");
		if(menu_arc == null) menu_arc = getResources().getString(R.string.default_arc_position);
		for(int i = 0; i < arcPositions.length; i++) {
			if(menu_arc.equals(arcPositions[i])) arcPositionIndex = i;
		}
		return menu_arc;
	}

	/**
	 * Saves the current installation first and reads its deviceName in the callback. The field
	 * keeps its old value until that callback runs, and the callback reads the name whatever the
	 * save error.
	 */
	public void GetDeviceName() {
		ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				deviceName = (String) ParseInstallation.getCurrentInstallation().get("deviceName");
			}
		});
	}

	/**
	 * Same lookup as GetArcMenuInfo, applied to the menu type and menuTypeIndex.
	 */
	public String GetMenuInfo() {
		String menu_type = Util.GetSharedPreferences(this, "menu_type");
		if(menu_type == null) menu_type = getResources().getString(R.string.default_menu_type);
		for(int i = 0; i < menuTypes.length; i++) {
			if(menu_type.equals(menuTypes[i])) menuTypeIndex = i;
		}
		return menu_type;
	}

	public void LoadUrl(String urlStr, int type/*1:Local, otherwise Remote*/) {
		if(!urlStr.startsWith("Web2app_")) {
			if (type == 1) {
				// urlStr should be relative path to "/assets"
				webView.loadUrl("file:///android_asset" + urlStr);
				// Loading the empty page also runs a JavaScript alert inside it.
				if(urlStr.indexOf("empty.html") >= 0) webView.loadUrl("javascript:alert('언어변경')");
			} else {
				// The scheme test searches the whole string, not only its start.
				if (urlStr.indexOf("http://") >= 0 || urlStr.indexOf("https://") >= 0 || urlStr.indexOf("file://") >= 0) {
					webView.loadUrl(urlStr);
				} else {
					webView.loadUrl("http://" + urlStr);
				}
			}
		} else {
			progressBar.setVisibility(View.GONE);

			// An unknown 'Web2app_' command does nothing beyond hiding the progress bar.
			if("Web2app_option".equals(urlStr)) {
				DisplayOption();
			} else if("Web2app_all".equals(urlStr)) {
				ShowContextMenu();
			} else if("Web2app_finish".equals(urlStr)) {
				confirmExit();
			} else if("Web2app_publisher".equals(urlStr)) {
				showIntro();
			} else if("Web2app_talkwithadmin".equals(urlStr)) {
				contactAdmin();
			}
		}
	}

	/**
	 * Prompts for a name prefilled with the current one. A non-empty name other than 'AppAdmin' is
	 * saved on the Parse installation, cached in deviceName, and UserQuestion opens. 'AppAdmin' is
	 * refused with a toast, and an empty answer just closes the dialog.
	 */
	public void SetDeviceName() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String devName = alertDialog.getEditAnswer();
				if(devName != null && !"".equals(devName)) {
					if(!"AppAdmin".equals(devName)) {
						ParseInstallation installation = ParseInstallation.getCurrentInstallation();
						installation.put("deviceName", devName);
						installation.saveInBackground();
						deviceName = devName;
						Util.showToast(IbWebViewer.this, getResources().getString(R.string.admin_save_devicename));

						Intent intent = new Intent(IbWebViewer.this, UserQuestion.class);
						intent.putExtra("device_name", deviceName);
						IbWebViewer.this.startActivity(intent);
					} else {
						Util.showToast(IbWebViewer.this, getResources().getString(R.string.admin_not_available2));
					}
				}
				dialog.dismiss();
			}
		};
		String prompt = getResources().getString(R.string.dialog_prompt);
		alertDialog.dialog(listener, getResources().getString(R.string.admin_title), prompt, deviceName, InputType.TYPE_CLASS_TEXT);
	}

	/**
	 * Popup mode slides the popup in at the bottom. With a scroll view it jumps to the far right
	 * after 100 ms, once the content has a measured width, and smooth-scrolls back to the start at
	 * 500 ms. Other modes open the context menu on menuContainer after 100 ms.
	 */
	public void ShowContextMenu() {
		if(menuType.equals("popup")) {
			popupWindow.setAnimationStyle(R.style.PopupAnimation);
			popupWindow.showAtLocation(popupContent, Gravity.BOTTOM, 0, 0);
			if(scrollView != null) {
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						DisplayMetrics displaymetrics = new DisplayMetrics();
						IbWebViewer.this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
						int screenWidth = displaymetrics.widthPixels;
						if("init".equals(msg.obj)) {
							// The scroll target is the content width minus the screen width:
							// 1728px of content on a 1080px screen gives 648.
							int maxWidth = scrollView.getChildAt(0).getMeasuredWidth() - screenWidth;
							scrollView.scrollTo(maxWidth, 0);
						} else if("run".equals(msg.obj)) {
							scrollView.smoothScrollTo(0, 0);
						}
					}
				};

				Message m = Message.obtain();
				m.obj = "init";
				handler.sendMessageDelayed(m, 100);

				Message im = Message.obtain();
				im.obj = "run";
				handler.sendMessageDelayed(im, 500);

			}
		} else {
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					menuContainer.showContextMenu();
				}
			};

			Message m = Message.obtain();
			m.obj = "show";
			handler.sendMessageDelayed(m, 100);
		}
	}

	/**
	 * The first button sends the task to the back and finishes. The second tries again by
	 * rebuilding everything with setControl.
	 */
	public void error() {
		alertDialog.error(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				IbWebViewer.this.moveTaskToBack(true);
				IbWebViewer.this.finish();
			}
		},
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				IbWebViewer.this.setControl();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 10 returns a file-chooser result to the web view's pending upload callback.
		// Cancel or missing data passes null, so the callback is still answered, and it is then
		// cleared so that it is used once.
		if(requestCode==10) {
			if(null== webView.mUploadMessage){
				return;
			}
			Uri result=intent==null || resultCode!= RESULT_OK ? null : intent.getData();
			webView.mUploadMessage.onReceiveValue(result);
			webView.mUploadMessage = null;

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items are matched by their visible title, so a plain label equal to a localized command
		// name runs that command. Otherwise the item id, which onCreateContextMenu set to the
		// array index, selects the entry's action and extra.
		webView.stopLoading();
		String title = item.getTitle().toString();
		int idx = item.getItemId();
		if(getResources().getString(R.string.menu_option).equals(title)) {
			DisplayOption();
		} else if(getResources().getString(R.string.menu_all).equals(title)) {
			ShowContextMenu();
		} else if(getResources().getString(R.string.menu_exit).equals(title)) {
			confirmExit();
		} else if(getResources().getString(R.string.menu_notice).equals(title)) {
			showIntro();
		} else if(getResources().getString(R.string.menu_admin).equals(title)) {
			contactAdmin();
		} else {
			if("Web2app_page".equals(menuActions[idx])) {
				LoadUrl(menuExtras[idx], 1);
			} else {
				// The first entry first closes any extra windows the web view has opened.
				if(idx == 0 && webView.getViewCount() > 1) webView.clearPopup();
				LoadUrl(menuActions[idx], 0);
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created here because onResume and onPause call getInstance on it.
		CookieSyncManager.createInstance(this);

		// Ads are shown unless the launching intent carries ads set to 'none'.
		if("none".equals(this.getIntent().getStringExtra("ads"))) {
			showAds = false;
		} else {
			showAds = true;
		}

		// Both helpers must exist before setControl, which uses alertDialog and, through
		// buildMenu, ad.
		ad = new MyAd(this);
		alertDialog = new MyAlertDialog(IbWebViewer.this);

		Util.CheckFolder(this);

		setControl();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Each item's id and order are its array index, so onContextItemSelected can look up
		// actions by id. The 'ib_all' entry is skipped, since it would only reopen this menu.
		menu.setHeaderTitle(getString(R.string.menu_title));
		for(int i = 0; i < menuLabels.length; i++) {
			if("ib_option".equals(menuLabels[i])) {
				menu.add(0, i, i, getResources().getString(R.string.menu_option));
			} else if("ib_all".equals(menuLabels[i])) {
				continue;
			} else if("ib_finish".equals(menuLabels[i])) {
				menu.add(0, i, i, getResources().getString(R.string.menu_exit));
			} else if("ib_publisher".equals(menuLabels[i])) {
				menu.add(0, i, i, getResources().getString(R.string.menu_notice));
			} else if("ib_home".equals(menuLabels[i])) {
				menu.add(0, i, i, getResources().getString(R.string.menu_home));
			} else if("ib_talkwithadmin".equals(menuLabels[i])) {
				menu.add(0, i, i, getResources().getString(R.string.menu_admin));
			} else {
				menu.add(0, i, i, menuLabels[i]);
			}
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		// Destroyed and cleared before super.onDestroy().
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back unwinds in a fixed order: a full-screen custom view, then extra windows, then page
		// history (closing the menu popup first), and only then the exit confirmation. The back
		// key is always consumed.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (webView.mCustomView != null) {
					webView.hideCustomView();
				} else if (webView.getViewCount() > 1) {
					webView.clearPopup();
				} else if (webView.canGoBack()) {
					if (menuType.equals("popup") && popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
					webView.goBack();
				} else {
					confirmExit();
				}
				ret = true;
				break;

			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}

		return ret;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent re-checks for a pending notice without rebuilding the views.
		showNotice();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Handle item selection
		switch (item.getItemId()) {
			case R.id.action_home:
				// Runs whatever the first entry is, whether a command or a page.
				reservedAction(menuLabels[0], 0);		// menuAction, menuLabels index
				break;
			case R.id.action_back:
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					confirmExit();
				}
				break;
			case R.id.action_forward:
				webView.goForward();
				break;
			case R.id.action_overlay:
				ShowContextMenu();
				break;
			case R.id.action_refresh:
				webView.reload();
				break;
			case R.id.title_finish:
				confirmExit();
				break;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The installation id is broadcast again each time the activity leaves the foreground.
		sendInstallId();

		CookieSyncManager.getInstance().stopSync();

		// Pairs with registerReceiver in onResume; unregisterReceiver throws if the two calls get
		// out of step.
		unregisterReceiver(downloadReceiver);

		if(showAds) ad.closeAd();		// look startAd();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();

		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(downloadReceiver, filter);

		if(showAds) ad.startAd();		// look closeAd();
	}

	/**
	 * Shared by the bar buttons, the home action and setControl. A reserved label runs its
	 * command. Any other entry uses its action: 'Web2app_page' loads the entry's extra as an asset
	 * path, and anything else goes to LoadUrl as a remote URL or 'Web2app_' command.
	 */
	public void reservedAction(String menuAction, int idx) {
		if("ib_option".equals(menuAction)) {
			DisplayOption();
		} else if("ib_all".equals(menuAction)) {
			ShowContextMenu();
		} else if("ib_finish".equals(menuAction)) {
			confirmExit();
		} else if("ib_publisher".equals(menuAction)) {
			showIntro();
		} else if("ib_talkwithadmin".equals(menuAction)) {
			contactAdmin();
		} else {
			if("Web2app_page".equals(menuActions[idx])) {
				LoadUrl(menuExtras[idx], 1);
			} else {
				if(idx == 0 && webView.getViewCount() > 1) webView.clearPopup();
				LoadUrl(menuActions[idx], 0);
			}
		}
	}

	/**
	 * Runs at creation, after the option dialog and on an error retry. If the first entry's action
	 * is a reserved icon, the page is blanked and that entry's command runs 300 ms later;
	 * otherwise its page loads right away.
	 */
	public void setControl() {
		buildMenu();
		setWebView();

		if(Util.isReservedIcon(menuActions[0])) {
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message m) {
					reservedAction(menuLabels[0], 0);		// menuAction, menuLabels index
				}
			};
			handler.sendMessageDelayed(Message.obtain(), 300);
			webView.loadUrl("about:blank");
		} else {
			// Url to load
			if("Web2app_page".equals(menuActions[0])) {
				LoadUrl(menuExtras[0], 1);
			} else {
				if(webView.getViewCount() > 1) webView.clearPopup();
				LoadUrl(menuActions[0], 0);
			}
		}

		// Math.random()*10 truncates to 0..9; adding 5 and multiplying by 1000 gives 5 to 14
		// seconds.
		delayTime = ((int)(Math.random()*10)+5)*1000;

		Util.PrintLogInfo("", "delayTime: " + String.valueOf(delayTime));

		// Report install information
		scheduleInstallReport();

		sendInstallId();

		GetDeviceName();

		showNotice();
	}

	/**
	 * Needs buildMenu to have run first, since it uses the webView, menuIcon and menuContainer
	 * built there.
	 */
	public void setWebView() {
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setSupportMultipleWindows(true);

		// A positive init_zoom becomes the initial scale and enables zoom; zero or below turns
		// zoom support off. A non-numeric value makes parseInt throw.
		int initZoom = Integer.parseInt(getString(R.string.init_zoom));
		if(initZoom > 0) {
			webView.getSettings().setSupportZoom(true);
			webView.setInitialScale(initZoom);
		} else {
			webView.getSettings().setSupportZoom(false);
		}

		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);

		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				boolean ret;
				final WebView.HitTestResult result = webView.getHitTestResult();

				switch (result.getType()) {
					case WebView.HitTestResult.IMAGE_TYPE:
					case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:

						DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String file = result.getExtra();
								if(file.startsWith("file://")) Util.copyAssetsImages(IbWebViewer.this, file);
								else downloadFile(file);
							}
						};

						long now = System.currentTimeMillis();
						String folder = Environment.getExternalStorageDirectory().toString() + "/DIY2App/Images/" + Util.GetDateTime(now, "yyyyMMdd") ;
						String dlgMsg = getResources().getString(R.string.download_message) + "\n(Path: " + folder + ")";
						alertDialog.confirm(dlgMsg, okListener);
						ret = true;
						break;

					default:
						ret = false;
						break;
				}

				return ret;
			}
		});

		// In popup mode a long press on the arc icon also opens the popup.
		if(menuType.equals("popup")) {
			menuIcon.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					ShowContextMenu();
					return true;
				}
			});
		}

		// Ties the context menu to menuContainer, matching the showContextMenu call in
		// ShowContextMenu.
		registerForContextMenu(menuContainer);
	}
}
