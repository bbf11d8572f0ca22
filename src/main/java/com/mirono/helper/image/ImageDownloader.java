/*
 * Fetches images by URL on worker threads and passes each decoded bitmap to every listener that
 * asked for it. downloadImage registers one DownloadThread per URL in a map shared by all
 * downloaders and queues it on a ThreadStack. The thread uses ImageCache if the URL is cached, and
 * otherwise downloads the image and decodes it downscaled. It then notifies the listeners,
 * unregisters the URL and caches the bitmap.
 */
package com.mirono.helper.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.mirono.helper.HttpHelper;
import com.mirono.helper.ThreadStack;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class ImageDownloader {
	
	public static final String TAG="ImageDownloadHandler";
	
	private static final Map<String, DownloadThread> threads=new HashMap<String, DownloadThread>();
	private ImageCache cache;
	private ThreadStack stack;
	
	public ImageDownloader() {
		stack=new ThreadStack();
		cache=ImageCache.getInstance();
	}
	
	
	/**
	 * Only one thread runs per URL. A repeat request while that URL is still registered just adds
	 * its listener. A null url is ignored. The map is shared by every downloader, so it is its own
	 * lock, the one the thread takes to call the listeners and leave.
	 */
	public void downloadImage(Context context,String url,OnFinishListener listener){
		if (url != null) synchronized (threads) {
			if(threads.containsKey(url)){
				threads.get(url).addListener(listener);
			} else {
				DownloadThread thread = new DownloadThread(context, url);
				thread.addListener(listener);
				threads.put(url, thread);
				stack.addThread(thread);
			}
		}
	}
	
	
	private class DownloadThread extends Thread {
		
		private ArrayList<OnFinishListener>listeners;
		private Context context;
		private String url;
		
		public DownloadThread(Context context,String imageUrl) {
			this.listeners=new ArrayList<OnFinishListener>();
			this.context=context;
			this.url=imageUrl;
		}
		
		public void addListener(OnFinishListener listener){
			synchronized (listeners) {
				listeners.add(listener);	
			}
		}
		
		@Override
		public void run() {
			try {
				Bitmap bitmap=null;
				// A cache hit skips the network, and get also refreshes the entry's access time,
				// which keeps it from expiring.
				if(cache.has(url)){
					bitmap=cache.get(url);
					Log.d(TAG, "got image in cache, so re-using it.."); 
				} 
				if(bitmap==null){
					try {
						long before=System.currentTimeMillis();
						InputStream is = HttpHelper.getInstance().getStream(url);
						byte[]data=IOUtils.toByteArray(is);
						BitmapFactory.Options options = new BitmapFactory.Options();
						// The image is decoded twice: the first pass only reads its size, from
						// which BitmapUtil picks a sample size aimed at about 100 by 100 before
						// the real decode.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(data,0,data.length,options);
					    options.inSampleSize=BitmapUtil.calculateInSampleSize(options, 100, 100);
					    options.inJustDecodeBounds = false;
						bitmap=BitmapFactory.decodeByteArray(data,0,data.length,options);
						long after=System.currentTimeMillis();
						long diff=(after-before)/1000;
						Log.d(TAG,"image download took "+diff+" seconds");
						Log.d(TAG,bitmap==null?"null":" image downloaded: " + url);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// Listeners are called and the URL is removed under the map lock. A downloadImage
				// call for the same URL therefore either joins before notification or starts a
				// fresh thread after removal. onFinish runs on this worker thread.
				synchronized (threads) {
					if (bitmap != null) {
						synchronized (listeners) {
							for (OnFinishListener l : listeners) {
								l.onFinish(bitmap);
							}
						}
					} 
					threads.remove(url);
				}
				if(bitmap!=null) synchronized (cache) {
					cache.put(url,bitmap);	
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	
	public static interface OnFinishListener {
        public abstract void onFinish(Bitmap bitmap);
    }

}
