/*
 * Binds comment rows for a list. Each getView call reuses or inflates a row, caches its views in a
 * ViewHolder stored as the row tag, and queues a BaseListItem on a ListItemLoader keyed by
 * position. The item sets the text in showDataOnUIThread, downloads the author's picture in
 * showData, and fetches attached pictures one at a time into a horizontal container. Download
 * results go through a Handler so that views are only changed on the thread that built the
 * adapter, and subclasses decide what tapping a picture does.
 */
package com.mirono.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirono.R;
import com.mirono.api.Api;
import com.mirono.api.model.CommentModel;
import com.mirono.api.model.PictureModel;
import com.mirono.helper.image.ImageDownloader;
import com.mirono.helper.image.ShowImage;
import com.mirono.helper.list.BaseListItem;
import com.mirono.helper.list.ListItemLoader;
import com.mirono.util.DateUtil;

import java.util.ArrayList;

public abstract class CommentListAdapter extends BaseListAdapter<CommentModel>
{
	
	private ListItemLoader loader;
	/**
	 * One downloader is shared by every row. It fetches both profile pictures and attached
	 * pictures.
	 */
	private ImageDownloader 	imageGrabber = new ImageDownloader();
	/**
	 * Created without a Looper argument, the Handler posts to the thread that constructs the
	 * adapter. All view changes made from download callbacks go through it.
	 */
	private Handler			handler		 = new Handler();
	
	public CommentListAdapter(Context context)
	{
		super(context);
		// onFinished is empty, so finishing the queue triggers no extra work.
		loader   = new ListItemLoader()
					{
						public void onFinished() {}
					};
		
	}
	
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		//If our list item view is not created yet, inflate it.
		if(convertView==null)
		{
			convertView	= this.getLayoutInflater().inflate(R.layout.list_item_comment, null);
			ViewHolder holder = new ViewHolder();
			holder.date				= (TextView)convertView.findViewById(R.id.txt_date);
			holder.description		= (TextView)convertView.findViewById(R.id.txt_description);
			holder.profilePic 		= (ImageView)convertView.findViewById(R.id.img_profile_pic);
			holder.container_pictures = (LinearLayout)convertView.findViewById(R.id.container_pictures);
			
			//store the holder with the view
			convertView.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder)convertView.getTag();
		// Records the position this row now shows. The download callbacks compare against it so
		// that a result for a row that has since been recycled is dropped.
		holder.position = position;
		CommentModel model = models.get(position);
		BaseListItem item = new BaseListItem(position, convertView, model) {
			
			@Override
			public void showDataOnUIThread() throws Exception 
			{
				ViewHolder holder = (ViewHolder)row.getTag();
				CommentModel model = (CommentModel)data;
				String strDate = DateUtil.formatAlertListItem(model.date_posted);
				// The name stays empty when the comment has no user, so the line reads " posted on
				// " followed by the formatted date.
				String user="";
				if(model.user!=null)
				{
					user = model.user.getFullName();
				}		
				holder.date.setText(user +" posted on "+strDate);
				holder.description.setText(model.comment);
				if(holder.container_pictures!=null)
					showPictures (holder.container_pictures, model.pictures, holder.position);
			}
			
			@Override
			public void showData() throws Exception
			{
				CommentModel model = (CommentModel)data;
				if(model.user!=null)
				{
					String url = Api.BASE_URL_UPLOAD + model.user.profile_pic;
					imageGrabber.downloadImage(context, url, new ImageDownloader.OnFinishListener() {
						
						@Override
						public void onFinish(final Bitmap bitmap) 
						{
							ViewHolder holder = (ViewHolder)row.getTag();
							// Posts the bitmap only if the row has not been rebound to another
							// position since the download started.
							if(holder.position==position)
								handler.post(new ShowImage(holder.profilePic, bitmap));
						}
					});
				}
			}
			
			@Override
			public void clean() throws Exception 
			{
			}
			
			private void showPictures( final LinearLayout container, ArrayList<PictureModel> pictures, final int position )
			{
				//First remove all existing images
				handler.post(new Runnable() 
				{
					public void run() 
					{
						container.removeAllViews();
						container.invalidate();
					}
				});
				
				if(pictures==null)
					return;
				
				final ViewHolder holder = (ViewHolder)row.getTag();
				for( final PictureModel model : pictures ) 
				{
					// Here position is the holder position passed in. It stops starting more
					// downloads once it no longer equals the item's getPosition().
					if(position!=getPosition())
						return;
					
					String url = Api.BASE_URL_UPLOAD + model.filename;
					imageGrabber.downloadImage(context, url, new ImageDownloader.OnFinishListener() {
						
						@Override
						public void onFinish(final Bitmap bitmap) 
						{
							//If viewholder position has not changed.
							if(position==getPosition())
							{
								handler.post(new Runnable() {
									public void run() 
									{
										ImageView img = new ImageView(context);
										// The tagged PictureModel is what the click listener hands
										// to onSelectPicture.
										img.setTag(model);
										img.setOnClickListener(new View.OnClickListener()
										{
											@Override
											public void onClick(View v) 
											{
												onSelectPicture((PictureModel)v.getTag());
											}
										});
										// Each thumbnail is 100 by 100 pixels, with a 2-pixel gap
										// to its right.
										LinearLayout.LayoutParams params = 
											new LinearLayout.LayoutParams( 100, 100 );
										params.rightMargin=2;
										img.setLayoutParams(params);
										img.setImageBitmap(bitmap);
										// Checked again on the UI thread because the row may have
										// changed while this runnable waited in the queue.
										if( position==getPosition() )
										{
											holder.container_pictures.addView(img);
											holder.container_pictures.invalidate();
										}
									}
								});
							}
						}
					});
				}
			}
		};
		
		//Add the request to the loader's queue
		loader.addThread( position, item );

		return convertView;
	}
	
	public abstract void onSelectPicture( PictureModel picture );
	
	private class ViewHolder
	{
		public TextView date;
		public TextView description;
		public int position;
		public ImageView profilePic;
		public LinearLayout container_pictures;
	}
}
