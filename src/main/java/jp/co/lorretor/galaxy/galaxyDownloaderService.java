/*
 * Downloads the app's expansion files through the Google Play expansion downloader base class,
 * supplying its public key, salt and alarm receiver class. It also offers a polled direct download
 * of one URL to one file. The caller calls doDownloadDirect repeatedly. The first call starts an
 * AsyncFileDownload task, and later calls forward its byte counts to native code and return its
 * result. The static step and task fields carry this state between calls, and the task's volatile
 * fields carry progress and the result from the background thread.
 */
package jp.co.lorretor.galaxy;

import android.os.AsyncTask;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class galaxyDownloaderService extends DownloaderService {
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
	public static final byte[] SALT = new byte[] {
        	0, 0, 0, 0, 0, 0, 0, 0,
        	0, 0, 0, 0, 0, 0, 0, 0,
        	0, 0, 0, 0
        };
	
	
	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return galaxyAlarmReceiver.class.getName();
	}
	
	
	private static int step = 0;
	
	private static AsyncFileDownload asyncfiledownload = null;

	
	/**
	 * Returns 0 while the download is starting or running, 1 on success and -1 on failure; for
	 * example, call one starts the task, call two returns 0 while bytes arrive, and a later call
	 * returns 1 once the task finishes.
	 */
	public static int doDownloadDirect(String url, String fileName) {
		int state = 0;
		switch (step) {
		case 0:
			File oFile = new File(fileName);
			asyncfiledownload = new AsyncFileDownload(url, oFile);
			asyncfiledownload.execute();
			step++;
			break;
			
		case 1:
			// totalByte holds getContentLength, so it is -1 when the server sends no length.
			setDownloadProgress(asyncfiledownload.currentByte, asyncfiledownload.totalByte);

			state = asyncfiledownload.state;
			if (state == 0)
				break;
			// Clearing the task and resetting step lets the next call start a new download.
			asyncfiledownload = null;

			step = 0;
			break;
		}
		
		return state;
	}
	
	public static native void setDownloadProgress(int progress, int max);
	
	
	/**
	 * ファイル非同期ダウンロードタスク
	 *
	 */
	public static class AsyncFileDownload extends AsyncTask<String, Void, Boolean> {
		private final int TIMEOUT_READ = 5000;
		private final int TIMEOUT_CONNECT = 10000;
		private final int BUFFER_SIZE = 16384;

		private URL url;
		private String urlString;
		private File outputFile;

		public volatile int totalByte = 0;
		public volatile int currentByte = 0;
		private byte buffer[] = new byte[BUFFER_SIZE];
		
		/**
		 * This is written by the background thread and read by doDownloadDirect.
		 */
		public volatile int state = 0;

		private URLConnection urlConnection;

		private InputStream inputStream;
		private FileOutputStream fileOutputStream;
		private BufferedInputStream bufferedInputStream;


		public AsyncFileDownload(String url, File oFile) {
            this.urlString = url;
            this.outputFile = oFile;
        }

		@Override
		protected void onPreExecute() {
		}

		/**
		 * The varargs are ignored because the URL comes from the constructor; the outcome is
		 * reported through state, not the Boolean return.
		 */
		@Override
		protected Boolean doInBackground(String... url) {
            boolean error = false;
			
			try {
				connect();
			} catch(IOException e) {
				error = true;
			}

            // Null streams mean connect threw before it opened them.
            if (bufferedInputStream != null && fileOutputStream != null) {
	            int readBytes = 0;
	            
	            try {
		            while ((readBytes = bufferedInputStream.read(buffer)) != -1) {
		                fileOutputStream.write(buffer, 0, readBytes);
		                currentByte += readBytes;
		                // Cancellation is only checked after each chunk is written.
		                if (isCancelled()) {
		                    error = true;
		                    break;
		                }
		            }
		            
	            } catch (IOException e) {
					// A read or write failure closes the streams and reports -1 straight away.
					try {
						close();
					} catch (IOException e2) {
					}
					state = -1;
					return false;
					
	            }
            } else {
                error = true;
            }
            
            try {
            	close();
            } catch (IOException e) {
                error = true;
            }
            
            if (error)
				state = -1;
            else
				state = 1;

			return true;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Boolean success) {
		}

		private void connect() throws IOException {

            url = new URL(urlString);

            urlConnection = url.openConnection();
            urlConnection.setReadTimeout(TIMEOUT_READ);
            urlConnection.setConnectTimeout(TIMEOUT_CONNECT);
            // The input is opened before the output file is created, so a connection failure does
            // not create or truncate the file.
            inputStream = urlConnection.getInputStream();
            bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);
            fileOutputStream = new FileOutputStream(outputFile);

    		totalByte = urlConnection.getContentLength();
    		currentByte = 0;

		}

		private void close() throws IOException {

			// streams may be missing when connect() failed part way
			if (fileOutputStream != null) {
	    		fileOutputStream.flush();
	            fileOutputStream.close();
			}
			if (bufferedInputStream != null) {
	            bufferedInputStream.close();
			}
            
		}

		/**
		 * Casting to long stops overflow on large downloads; with 50,000,000 of 80,000,000 bytes,
		 * 5,000,000,000 / 80,000,000 gives 62.
		 */
		public int getLoadedBytePercent() {
    		if (totalByte <= 0) return 0;
    		return (int) ((long) currentByte * 100 / totalByte);
		}
	}
}
