/*
 * Downloads files one after another on a background worker thread. AddItemToDownload appends an
 * item under the pendingItems lock and calls CheckDownload, which starts a worker only while state
 * is NONE. The worker takes items from the head of the list until it is empty, then resets state
 * to NONE inside the same lock, so the next added item starts a fresh thread. Each file is
 * streamed to a .tmp path and renamed into place, and the item's listener is told of success or
 * failure.
 */
package com.elravo.giservices.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public class GIDownloadQueue implements Runnable {
	private enum DownloadState {
		NONE,
		RUNNING
	}
	public class DownloadItem {
		public String url;
		public String filePath;
		public GIDownloadQueueListener listener;
		public DownloadItem(String u, String fP, GIDownloadQueueListener listener) {
			this.url = u;
			this.filePath = fP;
			this.listener = listener;
		}			
	}
		
	private Thread thread;
	private DownloadState state;		
	private List<DownloadItem> pendingItems;
	
	public GIDownloadQueue() {
		pendingItems = new LinkedList<DownloadItem>();
		
		state = DownloadState.NONE;		
	}
	
	public void AddItemToDownload(String url, String filePath, GIDownloadQueueListener listener) {
		synchronized (pendingItems) {
			pendingItems.add(new DownloadItem(url,filePath,listener));
		}
		CheckDownload();
	}
	
	/**
	 * The state check and thread start share the lock the worker uses to find the list empty. An
	 * item added at that moment is therefore either taken by the running worker or starts a new
	 * one.
	 */
	public void CheckDownload() {
		synchronized (pendingItems) {
			if(state==DownloadState.NONE) {
				thread = new Thread(this);
				thread.start();
				state = DownloadState.RUNNING;
			}
		}
	}

	
	public void Download(DownloadItem item)  {		
		try {
			GILogger.d("!!! Downloading file: "+item.url+""+item.filePath);
			URL url = new URL(item.url);
			
		    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		    FileOutputStream fOutput = null;
		    try {
		        FilterInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
		        
		        File file = new File(item.filePath+".tmp");
		        fOutput = new FileOutputStream(file);

	    		int downloadedSize = 0;
		        byte[] buffer = new byte[8192];
		        int bufferLength = 0; //used to store a temporary size of the buffer

		        while ( (bufferLength = inputStream.read(buffer)) != -1 ) { 
		           //write the data in the buffer to the temporary file
		           fOutput.write(buffer, 0, bufferLength);
		           //add up the size so we know how much is downloaded
		           downloadedSize += bufferLength;
		        }
		        // Size is logged in MB with two decimals. The first division is integer, so
		        // 3,500,000 bytes gives 3417 KB, then 3.3369 MB, printed as 3.34.
		        GILogger.d("Downloaded "+item.filePath+": " +  Math.round(downloadedSize/1024/1024.0*100)/100.0 + "");
		        // Writing to the .tmp name and renaming only after the stream ends means a partial
		        // download is never left at filePath.
		        new File(item.filePath+".tmp").renameTo(new File(item.filePath));		        		        
		        fOutput.close();
		    } finally {
		        urlConnection.disconnect();
		        if(fOutput!=null) {
		            fOutput.close();
		        }
		    }
			item.listener.ItemDownloaded();
		} catch (Exception ex) {
			item.listener.ItemFailed(ex.getMessage());
		}
	    
	}
	
	@Override
	public void run() {
		GILogger.d("Download queue thread started");				
		DownloadItem item = null;
		
		do {
			// The item is removed under the lock but downloaded outside it, so new items can be
			// queued during a transfer.
			synchronized (pendingItems) {
				item = null;
				if(pendingItems.size()>0) {
					item = pendingItems.get(0);
					pendingItems.remove(0);				
				} else {
					state = DownloadState.NONE;
				}
			}		
				
			if(item!=null) {
				Download(item);
			}
		} while(item!=null);
		
		GILogger.d("Download queue thread finished");
	}
	

}
