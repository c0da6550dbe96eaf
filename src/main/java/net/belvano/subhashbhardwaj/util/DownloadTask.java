package net.belvano.subhashbhardwaj.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import net.belvano.subhashbhardwaj.R;

/**
 * Downloads one URL to a file path off the main thread and shows a toast when it succeeds.
 */
final class DownloadTask extends AsyncTask<Integer, Integer, Void> { 
	final String sourceUrl;
	final String targetPath ;  
	final Context context;
	boolean failed;
	
	DownloadTask(String sourceUrl, String targetPath, Context context) {
		super();
		this.sourceUrl = sourceUrl;
		this.targetPath = targetPath;
		this.context = context;
	}

	@Override 
	protected Void doInBackground(Integer... params) { 
		try { 
			URL url = new URL(sourceUrl); 
			URLConnection conn = url.openConnection(); 
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			// The timeouts apply to this connection, but the data is read from a second stream
			// opened by url.openStream(), which does not get them.
			conn.connect();

			// download
			InputStream in = new BufferedInputStream(url.openStream()); 
			OutputStream out = new FileOutputStream(targetPath); 

			byte data[] = new byte[1024]; 
			int count; 
			
			while ((count = in.read(data)) != -1) { 
				out.write(data, 0, count); 
			} 

			out.flush(); 
			out.close(); 
			in.close(); 
		} catch (Exception e) {
			// A failure is logged, and onPostExecute then shows no completion toast.
			e.printStackTrace();
			failed = true;
		}
		
		return null; 
	} 

	/**
     * Show a toast with the download message.
     */
    @Override
    protected void onPostExecute(Void unused){
    	// Runs on the main thread after doInBackground; the toast only follows a finished download.
    	if (!failed) Util.showToast(context, context.getResources().getString(R.string.msg_download));
    }
    

	
}
