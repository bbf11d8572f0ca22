/*
 * A generic base for list adapters. It holds the models in display order and answers BaseAdapter's
 * count, item and id queries from that list, where the id is just the position. It also gives
 * subclasses a loader, an image downloader, a handler and a layout inflater.
 */
package com.mirono.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.mirono.helper.image.ImageDownloader;
import com.mirono.helper.list.ListItemLoader;

import java.util.ArrayList;

public abstract class BaseListAdapter<T> extends BaseAdapter
{
	protected ArrayList<T> models		=	new ArrayList<T>();
	/**
	 * Created with the adapter, so it posts to the looper of the thread that constructs it.
	 * Subclasses post downloaded images through it.
	 */
	protected final Handler	handler		=	new Handler();
	protected Context context;
	protected ListItemLoader loader;
	protected ImageDownloader imageGrabber;
	
	public BaseListAdapter(Context context)
	{
		this.context	=	context;
		
		loader		=	new ListItemLoader()
		{
			public void onFinished()
			{
				
			};
		};
		imageGrabber	=	new ImageDownloader();
	}
	
	/*
	 * Override methods of BaseAdapter
	 * */
	@Override
	public int getCount()
	{
		return models.size();
	}
	
	@Override
	public T getItem(int position)
	{
		return models.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	/*
	 * Helper method
	 * */
	public void clear()
	{
		models.clear();
	}
	
	public void add(T m)
	{
		models.add(m);
	}
	
	public boolean remove(T m)
	{
		return models.remove(m);
	}
	
	public T remove(int index)
	{
		return models.remove(index);
	}
	
	public LayoutInflater getLayoutInflater()
	{
		return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
}
