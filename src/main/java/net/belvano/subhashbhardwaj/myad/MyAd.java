/*
 * Shows a rotating banner from ads cached in a local database, refreshing that cache from the
 * server at most once per hour key. The constructor starts the HTTP worker thread and asks the
 * server for ad info when the stored fetch key is missing or older. It then loads the active ads
 * into the shared ads list. handler receives the reply and updates the database, and downloadAd
 * fetches each changed ad's image in the background, reloading the list as each download finishes.
 * makeImageView must run before displayAd, which writes into adImageView; startAd then calls
 * displayAd through a timer task every refreshPeriod. ads and currentIndex are shared by the
 * display step, the click listener and setAdInfo.
 */
package net.belvano.subhashbhardwaj.myad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import net.belvano.subhashbhardwaj.R;
import net.belvano.subhashbhardwaj.util.HttpThread;
import net.belvano.subhashbhardwaj.util.MyAlertDialog;
import net.belvano.subhashbhardwaj.util.Util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAd {
	Context context;
	Activity activity;
	private Timer timer;
	MyAdDb db; // 데이터 베이스
	List<AdBuffer> ads = new ArrayList<AdBuffer>();
	/**
	 * Index into ads of the banner on screen; -1 means none, and the default image is shown.
	 */
	int currentIndex;
	HttpThread httpThread; // 쓰레드 객체 생성

	/**
	 * Ten seconds, in milliseconds, between banner changes.
	 */
	private final int refreshPeriod = 10 * 1000;

	/**
	 * The current local time as yyyyMMddHH, a ten-digit value compared with the stored fetch key
	 * and with each ad's start and end dates.
	 */
	private String dateKey;

	private MyAlertDialog alertDialog;
	boolean loaded;

	ImageView adImageView;
	boolean logEnabled = true;

	public MyAd(Activity activity) {
		this.activity = activity;
		this.context = activity;

		if(logEnabled) {
			Util.PrintLogInfo("", "Myad 생성중");
		}

		alertDialog = new MyAlertDialog(context);
		db = new MyAdDb(context);
		httpThread = new HttpThread(context, handler);
		// Runs as a daemon so it does not keep the process alive.
		httpThread.setDaemon(true);
		httpThread.start();

		timer = null;
		loaded = false;
		currentIndex = -1;

		Date today = new Date();
		Calendar cl = Calendar.getInstance();
		cl.setTime(today);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH");
		dateKey = formatter.format(cl.getTime());

		// An empty stored key means there was no earlier fetch. Otherwise a fetch happens only
		// when the stored hour key is numerically below the current one, so there is at most one
		// request per hour.
		String before = db.getCommonCode("AD", "GET_DATE");
		if (!"".equals(before)
				&& Long.valueOf(before) < Long.valueOf(dateKey)) {
			loadDataFromServer();
		} else if ("".equals(before)) {
			loadDataFromServer();
		}

		// Loads whatever ads are already stored, without waiting for the server reply.
		setAdInfo();

		loaded = true;
	}

	public void closeAd() {
		if (timer != null) {
			// Cancelling and clearing the timer lets a later startAd create a new one.
			timer.cancel();
			timer = null;
		}
	}

	public void displayAd() {
		new Thread(new Runnable() {
			public void run() {
				// All view updates run on the UI thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {

						if(logEnabled) {
							Util.PrintLogInfo("", String.format("displayAd %s %s %s",
									loaded, currentIndex, ads.size()));
						}

						if (!loaded) {
							Drawable drawable = context.getResources().getDrawable(R.drawable.select_bot_bg_default);
							adImageView.setImageDrawable(drawable);
							return;
						}
						// Round-robin: with three ads and currentIndex 2, the index becomes 3 and
						// wraps to 0.
						if(ads.size() > 0) {
							currentIndex++;
							if (currentIndex >= ads.size()) {
								currentIndex = 0;
							}
						} else {
							currentIndex = -1;
						}


						if(currentIndex < 0) {
							Drawable drawable = context.getResources().getDrawable(R.drawable.select_bot_bg_default);
							adImageView.setImageDrawable(drawable);
							return;
						}

						AdBuffer buffer = ads.get(currentIndex);
						// Column 6 is used as a local file path here, and until that file exists
						// the default drawable is shown instead.
						String filePath = buffer.texts[6];
						File file = new File(filePath);
						if (!file.exists()) {
							Drawable drawable = context.getResources().getDrawable(R.drawable.select_bot_bg_default);
							adImageView.setImageDrawable(drawable);
							return;
						}


						// Sampled for a target size of screen width by 50 dp.
						Bitmap bitmap = Util.decodeSampledBitmapFile(filePath, context
								.getResources().getDisplayMetrics().widthPixels, Util.GetPx(context, 50));
						adImageView.setImageBitmap(bitmap);
					}
				});
			}
		}).start();
	}

	public void downloadAd() {
		db.open();

		// Only rows with ad_change '2' are fetched here, while setAdInfo shows rows with '1'.
		String sql = "SELECT adinfo_srno, title, desc, start_date, end_date, "
				+ "update_date, logo, link, etc, ad_change FROM Ad_Info WHERE ad_change = '2' ";
		Cursor cur = db.queryDb(sql);
		int count = cur.getCount();
		int srnos[] = new int[count];
		String urls[] = new String[count];
		String paths[] = new String[count];

		if (count > 0) {
			cur.moveToFirst();
			// Row values are copied into arrays because the cursor and database are closed before
			// the downloads start.
			for (int n = 0; n < count; n++) {
				srnos[n] = cur.getInt(0);
				urls[n] = cur.getString(6);
				// For example, srno 7 maps to .../DIY2App/<contents name>/Banner/Ad_7.png on
				// external storage.
				paths[n] = Environment.getExternalStorageDirectory().toString()
						+ "/DIY2App/" + Util.GetContentsName(context)
						+ "/Banner/Ad_" + String.valueOf(srnos[n]) + ".png";
				cur.moveToNext();
			}
		}

		if(logEnabled) {
			Util.PrintLogInfo("", "Myad downloadAd");
		}

		cur.close();
		db.close();

		for (int i = 0; i < count; i++) {
			File f = new File(paths[i]);
			f.getParentFile().mkdirs();
			// An old file is deleted so the download writes a fresh one, and a missing one is
			// created after its parent folders.
			if (f.exists()) {
				f.delete();
			} else {
				try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			downloadAdImage(urls[i], paths[i], srnos[i]);
		}

		// The fetch key is stored right away, before the background downloads finish, so a later
		// check within the same hour skips the server.
		db.setCommonCode("AD", "GET_DATE", dateKey);
	}

	public void downloadAdImage(final String adImageUrl,
			final String adImagePath, final int adInfoSrno) {

		AsyncTask<Integer, Void, Void> asyncJob = new AsyncTask<Integer, Void, Void>() {
			boolean failed;

			// Runs in Worker Thread
			protected Void downloadFile(Integer... params) {
				try {
					// The stored logo value is a path appended to the server address.
					String fileUrl = Util.GetServerAddress(context) + adImageUrl;
					URL imageUrl = new URL(fileUrl);

					URLConnection connection = imageUrl.openConnection();
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000); // 읽기 시간만료
					connection.connect();

					InputStream inputStream = new BufferedInputStream(
							imageUrl.openStream());
					OutputStream fileStream = new FileOutputStream(adImagePath);

					byte[] buf = new byte[1024];
					int read = 0;

					// 데이터 읽기
					while ((read = inputStream.read(buf)) != -1) {
						fileStream.write(buf, 0, read); // 파일에 저장
					}
					fileStream.flush();
					fileStream.close();
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception from the URL, the connection or the file marks the job failed,
					// which leaves finishDownload with nothing to do.
					failed = true;
				}

				return null;
			}

			protected void finishDownload(Void v) {
				// A failed image stays to be fetched again by the next downloadAd.
				if (failed) return;
				// Runs on the UI thread through onPostExecute. The database records the saved
				// path, and the ads list is rebuilt so the new image can be shown.
				db.downloadComplete(adInfoSrno, adImagePath);
				setAdInfo();

				if(logEnabled) {
					Util.PrintLogInfo("", "Myad onPostExecute");
				}
			}

			@Override
			protected Void doInBackground(Integer... params) {
				return downloadFile(params);
			}

			// Executed in UI Thread and accept the result returned from doInBackground
			@Override
			protected void onPostExecute(Void v) {
				finishDownload(v);
			}
		};

		asyncJob.execute(new Integer[0]);
	}

	public int getAdHeight() {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Screen height in dp picks the size. For example, 1920 px at density 3 is 640 dp, which
		// falls under 720 and gives 50 dp.
		float height = displayMetrics.heightPixels / displayMetrics.density;
		int adHeight;
		if (height < 400) {
			adHeight = Util.GetPx(context, 32);
		} else if (height < 720) {
			adHeight = Util.GetPx(context, 50);
		} else {
			adHeight = Util.GetPx(context, 90);
		}
		return adHeight;
	}


	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject jObject = (JSONObject) msg.obj;
			JSONArray jArray;
			int length;

			// Runtime failures while handling the reply are printed instead of leaving
			// handleMessage.
			try {
				// A reply carrying an error key skips the dispatch, and its message is shown as a
				// toast.
				if (jObject.isNull("error")) { // 에러가 아니면 샐행하는 부분

					switch (msg.what) {
						case 310: // ad info request
							try {
								if (!jObject.isNull("success")) {
									if ("complete".equals(jObject.getString("success"))) {
										jArray = jObject.getJSONArray("data");

										if(logEnabled) {
											Util.PrintLogInfo("", "Myad httpHandler");
										}

										length = jArray.length();

										// A non-empty list replaces the stored ads and starts the
										// image downloads, while an empty one clears them. The
										// shown list is rebuilt either way.
										if (length > 0) {
											db.updateAd(jArray);// 디비정보 변경
											downloadAd();
										} else {
											db.deleteAd();
										}
										setAdInfo();
									}
								}
							} catch (JSONException e) { // JSON exception
								e.printStackTrace();
							}
							break;
						case 320: // ad click report
							try {
								if (!jObject.isNull("success")) {
									if ("complete".equals(jObject.getString("success"))) {
										if(logEnabled) {
											Util.PrintLogInfo("", "클릭 완료");
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							break;
					}
				} else {
					String errorMsg = null;
					String errorCode = null;
					try {
						errorCode = jObject.getString("errorCode");
						errorMsg = jObject.getString("error");
					} catch (JSONException e) {
						e.printStackTrace();
					}


					Util.showToast(context, errorMsg);
				}

			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	};

	public void loadDataFromServer() {
		// When offline, no request is sent and the stored ads stay in use.
		if (!Util.isOnline(context, true)) {
			return;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		// The url entry names the server path, and what is set to 310, the code that handler's
		// first branch reads.
		nameValuePairs.add(new BasicNameValuePair("url", "/app/getAdInfo.ax"));

		Message msg = Message.obtain();
		msg.what = 310;
		msg.obj = nameValuePairs;

		httpThread.httpPostHandler.sendMessage(msg);

		if(logEnabled) {
			Util.PrintLogInfo("", "Myad loadDataFromServer");
		}
	}

	public void makeImageView(LinearLayout adLayout) {
		adLayout.removeAllViews();

		adImageView = new ImageView(context);

		int adHeight = getAdHeight();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, adHeight);
		adImageView.setLayoutParams(layoutParams);
		// The height comes from getAdHeight, and the image is stretched across the full width.
		adImageView.setScaleType(ImageView.ScaleType.FIT_XY);


		adImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String link;
				// With no ad shown, a fixed fallback link is opened.
				if (currentIndex < 0) {
					link = "http://www.adsite.example";
				} else {
					AdBuffer buffer = ads.get(currentIndex);
					link = buffer.texts[7];
				}

				// A link starting with hidden hides the banner instead of opening anything.
				if (link.startsWith("hidden")) {
					adImageView.setVisibility(View.GONE);
				} else {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(link));
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store"));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}

				// Clicks are reported only for a real ad and only when online.
				if (currentIndex < 0 || !Util.isOnline(context, true)) {
					return;
				}

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("url",
						"/app/clickAdInfo.ax"));
				// The report carries the ad's serial number, the device model, the OS release and
				// the package name.
				nameValuePairs
						.add(new BasicNameValuePair("adinfo_srno",
								String.valueOf(ads.get(currentIndex).adInfoSrno)));
				nameValuePairs.add(new BasicNameValuePair("adclick_model",
						Build.MODEL));
				nameValuePairs.add(new BasicNameValuePair("adclick_os",
						Build.VERSION.RELEASE));
				nameValuePairs.add(new BasicNameValuePair("adclick_eng_name",
						context.getPackageName()));

				Message msg = Message.obtain();
				msg.what = 320;
				msg.obj = nameValuePairs;

				httpThread.httpPostHandler.sendMessage(msg);

				if(logEnabled) {
					Util.PrintLogInfo("", "Myad loadDataFromServer");
				}
			}
		});

		adLayout.addView(adImageView);
		if(logEnabled) {
			Util.PrintLogInfo("", "Myad makeImageView");
		}
	}

	public void setAdInfo() {
		// The list is rebuilt from scratch on each call.
		ads.clear();

		db.open();
		// Active ads have ad_change '1' and a dateKey between start_date and end_date inclusive,
		// compared as strings, which orders correctly when the dates use the same digit layout.
		String sql = "SELECT adinfo_srno, title, desc, start_date, end_date, "
				+ "update_date, logo, link, etc, ad_change FROM Ad_Info WHERE ad_change = '1' and start_date <= '"
				+ dateKey + "' and end_date >= '" + dateKey + "' ";
		Cursor cur = db.queryDb(sql);
		int count = cur.getCount();
		if (count > 0) {
			cur.moveToFirst();
			for (int n = 0; n < count; n++) {
				AdBuffer ad = new AdBuffer(this);
				ad.adInfoSrno = cur.getInt(0);
				// Column n goes into texts[n], and the serial number is kept in adInfoSrno instead
				// of texts[0].
				ad.texts[1] = cur.getString(1);
				ad.texts[2] = cur.getString(2);
				ad.texts[3] = cur.getString(3);
				ad.texts[4] = cur.getString(4);
				ad.texts[5] = cur.getString(5);
				ad.texts[6] = cur.getString(6);
				ad.texts[7] = cur.getString(7);
				ad.texts[8] = cur.getString(8);

				ads.add(ad);

				cur.moveToNext();
			}

		}
		cur.close();
		db.close();
		// If the list shrank, the index resets so the next display starts at the first ad and a
		// click cannot read past the end.
		if (currentIndex >= ads.size()) currentIndex = -1;
	}

	public void startAd() {
		// Only one timer runs at a time; the first display happens at once, then every ten
		// seconds.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new DisplayAdTask(this), 0, refreshPeriod);
		}
	}



}
