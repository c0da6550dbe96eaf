package net.belvano.subhashbhardwaj.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.SimpleTimeZone;

import net.belvano.subhashbhardwaj.R;
import net.belvano.subhashbhardwaj.Splash;

/**
 * Static helpers shared across the app; every method reads or writes only its arguments, the
 * shared preferences file named after the package, external storage, or the static counter below.
 */
public class Util {

	/**
	 * Badge count shown on the next notification; SetNotification posts it and then increments it,
	 * and CancelNotification resets it to 1.
	 */
	public static int iNotiNumber = 1;
	
	
	/**
	 * 도스 프린트를 하지 않도록 함 (콘솔에 로그가 쌓이지 않도록 하기 위함)
	 * 
	 * @param source
	 * @param msg
	 */
	public static void PrintLogInfo(String source, String msg) {
	}

	/**
	 * Errors always go to Logcat under one fixed tag, while PrintLogInfo above discards its input.
	 */
	public static void PrintLogError(String source, String msg) {
		Log.e("IbWebViewer", msg);
	}

	/**
	 * @brief  API Level 16 이상인지 체크
	 * @return true: Level 16이상, false: Level 16 미만
	 */
	public static boolean GetOsVersion() {
		//현재 사용자의 SDK가 어느버전인지 확인한다
		//JELLY_BEAN : 버전 16
		if(Integer.parseInt(Build.VERSION.SDK)  >= Build.VERSION_CODES.JELLY_BEAN) { 
			// Build.VERSION.SDK is a string, so parseInt throws NumberFormatException if it is not
			// numeric.
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * Returns the same parsed value that GetOsVersion compares against 16.
	 */
	public static int GetSdkVersion() {
		return Integer.parseInt(Build.VERSION.SDK);
	}

	/**
	 * @brief 서버 주소를 얻어옴
	 * @param Context : context 
	 * @return strServerAddress: 설정된 Server 주소
	 */
	public static String GetServerAddress(Context context) {
		// Fixed value; the context argument is not read.
		String strServerAddress = "http://www.appserver.example/";

		return strServerAddress;
	}
	
	/**
	 * @brief 컨텐츠의 이름을 얻어옴
	 * @param Context : context 
	 * @return strContentsName: 컨텐츠 이름
	 */
	public static String GetContentsName(Context context) {
		// Fixed value; the context argument is not read.
		String strContentsName = "WEB2APP";

		return strContentsName;
	}

	/**
	 * 픽셀을 디바이스 해상도에 맞게 구함
	 * 
	 * @param context, int dp : 기본 설정 dp
	 * @return iOnpixel: 디바이스 해상도 대응 픽셀
	 */
	public static int GetPx(Context context, int dp) {
		int iOnpixel = 0;
		// Adding 0.5f before the int cast rounds to the nearest pixel instead of truncating, e.g.
		// 48 dp at density 1.5 gives 72.5 and becomes 72, and 10 dp at 1.33 gives 13.8 and becomes
		// 13.
		iOnpixel = (int)(dp*GetScale(context)+ 0.5f);

		return iOnpixel;
	}
	
	/**
	 * @brief 디바이스의 해상도를 나타내는 density를 얻어옴
	 * @param context (Activity context)
	 * @return density
	 */
	public static float GetScale(Context context) {
		float density = context.getResources().getDisplayMetrics().density;

		return density;
	}

	/**
	 * devicedensity에 따른 아이콘 사이즈를 결정
	 * @param context
	 * @return
	 */
	public static int GetIconSize(Context context) {
		// Buckets are inclusive upper bounds: up to 160 dpi uses 48 dp, up to 240 uses 72 dp, and
		// higher uses 96 dp, each then scaled by GetPx.
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		int iconSize = 0;
		if (dpi <= 160) {
			iconSize = Util.GetPx(context, 48);
		} else if (dpi <= 240) {
			iconSize = Util.GetPx(context, 72);
		} else {
			iconSize = Util.GetPx(context, 96);
		}
		return iconSize;
	}
	
	public static void CancelNotification(Context context) {
        //getSystemService
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) context.getSystemService(ns);
        // 2621 must match the id used in SetNotification, since every notice replaces the same
        // single entry.
        nMgr.cancel(2621);
        iNotiNumber = 1;
	}

	/**
     * Notification
     * @param context
     * @param title
     * @param message
     */
    public static void SetNotification(Context context, String title, String message) {
        // PendingIntent로 pIntent, Notification 생성하면서 무조건 배너가 나오도록.
        String ns = Context.NOTIFICATION_SERVICE;
        Intent intent = null;
        // Any stored value other than exactly "Y", including null when the key was never set,
        // launches Splash instead of the action intent.
        if ("Y".equals(Util.GetSharedPreferences(context, "AppAdmin")) ) {
        	intent = new Intent("kr.co.belvano.web2app.Web2App.from.noti");
        } else {
        	intent = new Intent(context, Splash.class); //기본 App으로 launch하기위한 intent
        }
        
        // NEW_TASK is required because the context may not be an Activity; CLEAR_TOP with
        // SINGLE_TOP reuses an existing instance rather than stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and flags 0 mean that later calls with an equal intent get the existing
        // PendingIntent back.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
        long when = System.currentTimeMillis(); // 알림 발생 시간 설정
        NotificationManager nMgr = (NotificationManager) context.getSystemService(ns);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);

        // Both branches set identical fields; only the builder class differs by API level.
        if (GetOsVersion()) {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setTicker(message); // 티커 설정
            builder.setContentTitle(title); // 내용의 제목 설정
            builder.setContentText(message);
            builder.setWhen(when); // 알림 발생시간 설정
            builder.setSmallIcon(R.drawable.icon); // 아이콘 설정

            builder.setContentIntent(pIntent); // 실행될 액티비티 설정
            builder.setLargeIcon(largeIcon);
            // 11 is a bit mask of Notification.DEFAULT_* flags.
            builder.setDefaults(11);
            builder.setAutoCancel(true); //noti 클릭 후 사라지게
            //진동 설정
            long[] vibratePattern = {1000, 300};
            builder.setVibrate(vibratePattern);
            //LED 설정
            int intTurnOnTime = 2000;
            int intTurnOffTime = 600;
            // ARGB colour with full alpha; the LED is on for 2000 ms and off for 600 ms.
            builder.setLights(0xffff00ff, intTurnOnTime, intTurnOffTime);
            // Post-increment: the first notice shows 1 and the counter becomes 2.
            builder.setNumber(iNotiNumber++);

            // 만약 배너 타입이이면, PRIORITY_HIGH를 사용해야만 탑배너 + headsup이 나오며,
            // 일반의 경우는 PRIORITY_DEFAULT를 사용하면 평소처럼 noti가 등록됨.
            builder.setPriority(Notification.PRIORITY_MAX);// 탑배너 + headsup 알림
            // A fixed id means each new notice replaces the previous one rather than adding
            // another.
            nMgr.notify(2621, builder.build()); // jellybean 16이상
            
        } else {
            //jellybean 미만 버전에서 알림
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setTicker(message); // 티커 설정
            builder.setContentTitle(title); // 내용의 제목 설정
            builder.setContentText(message);
            builder.setWhen(when); // 알림 발생시간 설정
            builder.setSmallIcon(R.drawable.icon); // 아이콘 설정
            
            builder.setContentIntent(pIntent); // 실행될 액티비티 설정
            builder.setLargeIcon(largeIcon);
            builder.setDefaults(11);
            builder.setAutoCancel(true); //noti 클릭 후 사라지게
            //진동 설정
            long[] vibratePattern = {1000, 300};
            builder.setVibrate(vibratePattern);
            //LED 설정
            int intTurnOnTime = 2000;
            int intTurnOffTime = 600;
            builder.setLights(0xffff00ff, intTurnOnTime, intTurnOffTime);
            builder.setNumber(iNotiNumber++);

            // 만약 배너 타입이이면, PRIORITY_HIGH를 사용해야만 탑배너 + headsup이 나오며,
            // 일반의 경우는 PRIORITY_DEFAULT를 사용하면 평소처럼 noti가 등록됨.
            builder.setPriority(Notification.PRIORITY_MAX);// 탑배너 + headsup 알림
            // Same fixed id as above, so CancelNotification clears notices from both branches.
            nMgr.notify(2621, builder.build());
        }
        
       
    }
    
	/**
	 * @brief SharedPreferences 활용하여 String 값을 얻어옴
	 * @param context
	 * @return
	 */
	public static String GetSharedPreferences(Context context, String strKey) {
		// application 단위로 데이터 저장
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);

		// Returns null when the key is absent.
		String value = pref.getString(strKey, null); // (key, default value)

		return value;
	}

	/**
	 * @brief SharedPreferences 활용하여 String 저장
	 * @param context
	 * @param strKey, strValue
	 * @return
	 */
	public static void SetSharedPreferences(Context context, String strKey, String strValue) {

		// application 단위로 데이터 저장
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(strKey, strValue); // set the value
		// commit() writes synchronously on the calling thread and returns a success flag, which is
		// ignored here.
		editor.commit(); // confirm the set behavior

	}

	public static void ShowSharedPreferences(Context context) {

		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
		Map<String, ?> allEntries = pref.getAll();
		for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
			// Goes through PrintLogInfo, which discards the text, so this loop has no visible
			// effect; a null value would throw on toString().
			Util.PrintLogInfo("", entry.getKey() + ": " + entry.getValue().toString());
		}

	}

	// 폴더 체크 함수
	public static void CheckFolder(Context context) {
		// Creates the folder tree under external storage; the result of mkdirs is not checked.
		String ext = Environment.getExternalStorageDirectory().toString();
		String path = "/DIY2App/Images";
		File levelA = new File(ext + path);

		if (!levelA.exists()) { // 해당 파일 네임의 폴터가 없으면
			levelA.mkdirs(); // 해당 이름의 폴더 생성
		}
		// 폴더가 이미 있으면 생성 작업을 수행하지 않는다.

	}
	
	/**
	 * @brief 온라인 이미지 다운로드 기능
	 * @param context
	 * @param resource
	 * @return
	 */
	public static void DownloadImage(Context context, String resource) {
		//폴더 생성(오늘 날짜)
		String strPath = "";
		long now = System.currentTimeMillis();
		// The folder date uses the KST offset from GetDateTime, not the device zone, so near
		// midnight it can differ from the local date.
		String strToday = Util.GetDateTime(now, "yyyyMMdd");
		strPath = Environment.getExternalStorageDirectory().toString()+"/DIY2App/Images/" + strToday; 
		
		File levelA = new File(strPath);

		if (!levelA.exists()) { // 해당 파일 네임의 폴터가 없으면
			levelA.mkdirs(); // 해당 이름의 폴더 생성
		}
		
		String filePath = strPath +"/" + GetFilename(resource);
		
		// Runs asynchronously, so the method returns before the file exists.
		new DownloadTask(resource, filePath, context).execute(); 
		
	}
	
	public static String GetFilename(String path) {
		String strFilename = "";
		int intStart = path.lastIndexOf("/");
		
		// 마지막 '/' 뒤에 '.'이 있을 때만 확장자로 처리
		if (path.lastIndexOf(".") > intStart) {
			int intEnd = path.lastIndexOf(".");
			int slength = path.length();
			// This rebuilds the same text as path.substring(intStart + 1); for "x/pic.jpg" both
			// give "pic.jpg". With no slash intStart is -1 and the whole path is kept.
			strFilename = path.substring(intStart + 1, intEnd) + "." + path.substring(intEnd + 1, slength);
		}  else {
			strFilename = path.substring(intStart + 1);
		}
		
		return strFilename;
	}
	
	/**
	 * @brief 해당 날짜 시간을 주어진 형식(KST 기준)으로 바꾸기 위함.
	 * @param dateTime
	 * @param format
	 * @return
	 */
	public static String GetDateTime(long dateTime, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// Fixed offset of 9 h (32,400,000 ms) with no daylight saving, independent of the device
		// time zone.
		sdf.setTimeZone(new SimpleTimeZone(1000 * 60 * 60 * 9, "KST"));  // 9시간
		Date date = new Date(dateTime);

		return sdf.format(date);
	}
	/**
	 * <p>Checks for active connection and shows toast in case of offline.</p>
	 * <p>Only use when you need to assure internet connection is there or not before connecting
	 *    at runtime.</p>
	 * @param context activity context
	 * @return true, if internet connection is active. false otherwise.
	 * true은 offline과 상관없이 네트워크 연결이 되어있을때
	 * false은 offline 일 때 show Offline
	 */
	public static boolean isOnline(Context context, boolean isToastAfterOffline) {
	    // Starts as offline, and it also stays offline when ConnectivityManager is null, unlike
	    // the single-argument overload.
	    boolean isAllOffline = true;
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (cm != null) {
	        boolean isWifiAvailable = false, isWifiConnected = false,
	                isMobileAvailable = false, isMobileConnected = false;
	        NetworkInfo nwInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        if(null != nwInfo){
	            isWifiAvailable = nwInfo.isAvailable();
	            isWifiConnected = nwInfo.isConnected();
	        }
	        nwInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        if(null != nwInfo){
	            isMobileAvailable = nwInfo.isAvailable();
	            isMobileConnected = nwInfo.isConnected();
	        }
	        // Counts as online when either network is merely available, not only connected.
	        if( isWifiAvailable || isWifiConnected || isMobileAvailable || isMobileConnected ){
	            isAllOffline = false;
	        }
	    }
	    PrintLogInfo("", "isOnline:" + String.valueOf(isAllOffline == false));
	    if(isToastAfterOffline && isAllOffline) {
	    	showToast(context, context.getResources().getString(R.string.msg_net_out));   
	    }
	    
	    // Inverted so that true means online.
	    return !isAllOffline ;
	}
     

	/**
	 * <p>Checks for active connection</p>
	 * <p>Only use when you need to assure internet connection is there or not before connecting
	 *    at runtime.</p>
	 * @param context activity context
	 * @return true, if internet connection is active. false otherwise.
	 */
	public static boolean isOnline(Context context) {
	    boolean online = false;
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (cm != null) {
	        boolean isWifiAvailable = false, isWifiConnected = false,
	                isMobileAvailable = false, isMobileConnected = false;
	        NetworkInfo nwInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        if(null != nwInfo){
	            isWifiAvailable = nwInfo.isAvailable();
	            isWifiConnected = nwInfo.isConnected();
	        }
	        nwInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        if(null != nwInfo){
	            isMobileAvailable = nwInfo.isAvailable();
	            isMobileConnected = nwInfo.isConnected();
	        }
	        // Same availability-or-connected rule as the overload above.
	        if( isWifiAvailable || isWifiConnected || isMobileAvailable || isMobileConnected ){
	        	online = true;
	        }
	    } else {
	        // ConnectivityManager를 얻지 못하면 연결된 것으로 간주
	        online = true;
	    }
	    PrintLogInfo("", "isOnline:" + String.valueOf(online));
	    
	    return online;
	}
	
	public static void showToast(final Context context, final CharSequence message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * @brief 포맷 변환
	 * @param strTime(기존시간 : yyyy.MM.dd HH:mm)
	 * @return 차이시간(day, hour, minute 기반으로)
	 */
	public static String diffOfNow(String strTime, Date nowTime){
		String strFormat = "yyyy.MM.dd HH:mm";
		String strDiff = "";
		Date targetTime = null;
		
	    SimpleDateFormat dateFormat = new SimpleDateFormat(strFormat);
	    try {
	        targetTime = dateFormat.parse(strTime);
	    
	        long diff = nowTime.getTime() - targetTime.getTime();
	        // Integer division truncates, e.g. 47 hours gives 1 day, which falls through to "47
	        // hours ago"; "days" starts only at 2 days and "hours" only at 2 hours.
	        long diffDays = diff / (24 * 60 * 60 * 1000);
	    
	        if (diffDays > 1) {
	        	strDiff = String.valueOf((int) Math.floor(diffDays)) + " days ago";
	        } else {
	        	long diffHours = diff / (60 * 60 * 1000);
	        	
	        	if (diffHours > 1) {
	        		strDiff = String.valueOf((int) Math.floor(diffHours)) + " hours ago";
	        	} else {
	        		long diffMins = diff / (60 * 1000);
	        		
	        		if (diffMins > 0) {
	        			strDiff = String.valueOf((int) Math.floor(diffMins)) + " minutes ago";
	        		} else {
	        			// A future target time gives a negative diff and also lands here.
	        			strDiff = "0 minutes ago";
	        		}
	        	}
	        }
	    } catch (ParseException e) {
	        // On an unparseable input the method returns an empty string.
	        e.printStackTrace();
	    }
	    
	    return strDiff;
	}
	
	/**
	 * << BitmapFactory >>
	 * 
	 * 이미지를 용량이 작은 형태로 변환하기 위해 사용한다. 
	 * BitmapFactory.Options 클래스를 함께 사용!
	 * 
	 * Options 클래스 객체에 이미지의 가로/세로 사이즈를 저장한다
	 * 
	 */
	
	/**
	 * inSampleSize값을 계산하기 위한 함수
	 * decodeResource에서 사용
	 *
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {

		// 원본 이미지 높이/너비
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// inSampleSize 구하기
		if (height > reqHeight || width > reqWidth) {

			// Rounding lets a dimension ratio of 1.4 give 1 while 1.5 gives 2; the larger of the
			// two ratios wins, so both sides end up at or below the request.
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;

			// 최종값을 inSampleSize 담기
			if (inSampleSize == 1) {
				// The branch is only reached when the image exceeds the request, so it forces at
				// least a halving even when rounding gave 1.
				inSampleSize = 2;
			}

		}
		return inSampleSize;
	}

	/**
	 * 전달 받은 이미지 리소스를 inSampleSize 구하여 리턴하는 함수
	 *
	 * @param res
	 * @param resId(drawable)
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res,
			int resId, int reqWidth, int reqHeight) {

		// inJustDecodeBounds=true 로 설정하고
		// decodeResource() 메소드를 호출한다.
		// 리턴된 bitmap 은 null 이지만, outWidth, outHeight 는 값이 설정된다.

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true; // bitmap object allocation을 하지않는다. 정보만 읽어옴						
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// allocated.
		BitmapFactory.decodeResource(res, resId, options);

		// inSampleSize 구하기
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// inSampleSize가 설정되고, inJustDecodeBounds false 되어
		// 새로운 값으로 이미지 bitmap 값을 채운다
		options.inJustDecodeBounds = false;
		// Second decode uses the computed inSampleSize to allocate the reduced bitmap.
		return BitmapFactory.decodeResource(res, resId, options);

	}
	
	/**
	 * 전달 받은 이미지 파일(경로)을 inSampleSize 구하여 리턴하는 함수
	 *
	 * @param sImagePath
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static Bitmap decodeSampledBitmapFile(String sImagePath,
			int reqWidth, int reqHeight) {

		// inJustDecodeBounds=true 로 설정하고
		// decodeFile() 메소드를 호출한다.
		// 리턴된 bitmap 은 null 이지만, outWidth, outHeight 는 값이 설정된다.

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true; // bitmap object allocation을 하지않는다. 정보만 읽어옴						
		BitmapFactory.decodeFile(sImagePath, options);

		// inSampleSize 구하기
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// inSampleSize가 설정되고, inJustDecodeBounds false 되어
		// 새로운 값으로 이미지 bitmap 값을 채운다
		options.inJustDecodeBounds = false;
		
		Bitmap bitmapimage = null;
		try {
			// Returns null if decoding fails or throws, including OutOfMemoryError.
			bitmapimage = BitmapFactory.decodeFile(sImagePath, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		} catch (Throwable e) {
			e.printStackTrace();
			System.gc();
		}		
		
		return bitmapimage;

	}
	
	/**
	 * 전달 받은 이미지 리소스의 높이값을 구함
	 *
	 * @param res
	 * @param resId(drawable)
	 * @return
	 */	
	public static int getBitmapHeight(Resources res, int resId) {		
		int iHeight = 0;
		
		try {	
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true; // bitmap object allocation을 하지않는다. 정보만 읽어옴		
			BitmapFactory.decodeResource(res, resId, options);
			// Stays 0 if the resource could not be decoded.
			iHeight = options.outHeight;
		} catch (Exception ex) {
		}
		return iHeight;			
	}
	
	/**
	 * 전달 받은 이미지 리소스의 너비값을 구함
	 *
	 * @param res
	 * @param resId(drawable)
	 * @return
	 */	
	public static int getBitmapWidth(Resources res, int resId) {
		int iWidth = 0;
		
		try {	
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true; // bitmap object allocation을 하지않는다. 정보만 읽어옴		
			BitmapFactory.decodeResource(res, resId, options);
			// Stays 0 if the resource could not be decoded.
			iWidth = options.outWidth;
		} catch (Exception ex) {
		}
		return iWidth;	
	}
	
	public static void copyAssetsImages(Context context, String resource) {
		//폴더 생성(오늘 날짜)
		String strPath = "";
		long now = System.currentTimeMillis();
		String strToday = Util.GetDateTime(now, "yyyyMMdd"); 
		strPath = Environment.getExternalStorageDirectory().toString()+"/DIY2App/Images/" + strToday; 
		
		File levelA = new File(strPath);

		if (!levelA.exists()) { // 해당 파일 네임의 폴터가 없으면
			levelA.mkdirs(); // 해당 이름의 폴더 생성
		}
		
		String filePath = strPath +"/" + Util.GetFilename(resource);
		AssetManager assetManager = context.getAssets();
		// Strips the asset URL prefix, because AssetManager.open expects a path relative to the
		// assets folder.
		String fromAssetPath = resource.replace("file:///android_asset/", "");
		File to = new File(filePath);
		
		try (InputStream inputStream = assetManager.open(fromAssetPath);
				OutputStream outputStream = new FileOutputStream(to)) {
			byte[] buf = new byte[1024];
			
			for (int i = inputStream.read(buf); i != -1; i = inputStream.read(buf)) {
				outputStream.write(buf, 0, i);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return;
		}
		showToast(context, context.getResources().getString(R.string.msg_download));
	}
	
	/**
	 * @brief * 예약어 정리 함수
	 * @param resource
	 * @return
	 */
	public static boolean isnotReservedMenu(String resource) {
		// Returns false for the six reserved menu ids and true for everything else, including
		// null.
		boolean existed = true;
		
		if ("ib_all".equals(resource)) {
			existed = false;
		} else if ("ib_finish".equals(resource)) {
			existed = false;
		} else if ("ib_publisher".equals(resource)) {
			existed = false;
		} else if ("ib_home".equals(resource)) {
			existed = false;
		} else if ("ib_option".equals(resource)) {
			existed = false;
		} else if ("ib_talkwithadmin".equals(resource)) {
			existed = false;
		}
		
		return existed;
	}
	
	public static boolean isReservedIcon(String icon) {
		// Returns true only for the six reserved icon names; null gives false.
		boolean existed = false;
		
		if ("ic_menu_option".equals(icon)) {
			existed = true;
		} else if ("ic_menu_all".equals(icon)) {
			existed = true;
		} else if ("ic_menu_finish".equals(icon)) {
			existed = true;
		} else if ("ic_menu_publisher".equals(icon)) {
			existed = true;
		} else if ("ic_menu_home".equals(icon)) {
			existed = true;
		} else if ("ic_menu_talkwithadmin".equals(icon)) {
			existed = true;
		}
		
		return existed;
	}
	
}
