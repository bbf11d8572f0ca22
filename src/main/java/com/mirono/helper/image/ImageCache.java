/*
 * Keeps decoded bitmaps in one process-wide map keyed by id, holding up to 100 entries. put adds a
 * bitmap and, once the map is full, first removes every entry that has not been read for over 60
 * seconds. get reads through ImageData, which updates the access time that expiry is measured
 * from.
 */
package com.mirono.helper.image;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImageCache {
	
	public static final String TAG="ImageCache";
	
	private static final int MAX_CACHE_SIZE=100;
	private static final int TIMEOUT=60000;
	
	private static ImageCache instance;
	private static Map<String,ImageData> cache;
	
	private ImageCache(){
		cache=new HashMap<String, ImageData>();
	}
	
	public static ImageCache getInstance(){
		if(instance==null)
			instance=new ImageCache();
		return instance;
	}
	
	public void put(String id,Bitmap bitmap){
		if(bitmap==null)return;
		// At 100 entries, the expired keys are collected first and removed after the loop, because
		// removing entries while iterating the entry set would break the iteration. If nothing has
		// expired, the new bitmap is dropped and not stored.
		if(cache.size()>=MAX_CACHE_SIZE){
			ArrayList<String>ids=new ArrayList<String>();
			for(Map.Entry<String, ImageData> entry:cache.entrySet()){
				if(entry.getValue().isExpired()){
					ids.add(entry.getKey());
				}
			}
			if(ids.size()>0){
				for(String _id:ids){
					cache.remove(_id);
				}
			}else {
				Log.e(TAG,"cache is full");
				return;
			}
		}
		ImageData img=new ImageData();
		img.image=bitmap;
		cache.put(id, img);
	}
	
	public Bitmap get(String id){
		return cache.containsKey(id)?cache.get(id).getImage():null;
	}
	
	public boolean has(String id){
		return cache.containsKey(id);
	}

	public void clear() {
		if(cache!=null){
			cache.clear();
			Log.i(TAG,"image cache cleaned up");
		}
		
	}
	
	class ImageData{
		
		/**
		 * The time starts at creation, so a bitmap that is never read expires 60 seconds after it
		 * was put.
		 */
		private long lastAccessed=System.currentTimeMillis();
		private Bitmap image;
		
		
		public Bitmap getImage(){
			lastAccessed=System.currentTimeMillis();
			return image;
		}
		
		public boolean isExpired(){
			return (System.currentTimeMillis()-lastAccessed)>TIMEOUT;
		}
		
	}
	

}
