package com.belnefen.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class MediaScanUtil extends MediaScannerConnection{

	private static MediaScanUtil mScanObj = null;
	private static File mFile = null;
	// scans not yet completed, plus one while the files are being handed over
	private static int mPending = 0;
	
	private static MediaScannerConnectionClient mScanClient = new MediaScannerConnectionClient() {
		
		@Override
		public void onScanCompleted(String path, Uri uri) {
			scanDone();
		}
		
		@Override
		public synchronized void onMediaScannerConnected() {
			 mPending = 1;
			 process(mFile);
			 scanDone();
		}

		// disconnects once every file of the directory is scanned, not after the first one
		private synchronized void scanDone() {
			if (--mPending == 0) {
				mScanObj.disconnect();
				mScanObj = null;
			}
		}

		// scans a single file, or every file below a directory
		private void process(File file){
			if (file.isDirectory()){
				File[] subFile = file.listFiles();
				
				for (int i=0;subFile != null && i<subFile.length;i++){
					process(subFile[i]);
				}
			}else{
				mPending++;
				try {
					mScanObj.scanFile(file.getCanonicalPath(), null);
				} catch (IOException e) {
					mScanObj.scanFile(file.getAbsolutePath(), null);
				}
			}
		}
	};
	
	public static void startScan(Context context,File file){
		mFile = file;
		mScanObj = new MediaScanUtil(context,mScanClient);
		mScanObj.connect();
	}
	
	private MediaScanUtil(Context context, MediaScannerConnectionClient client) {
		super(context, client);
		
	}


}
