/*
 * Shows files as rows with a type icon, last-revision date, name, size and revision count. A tap
 * on the revision count calls viewFileRevisions with the file stored on that label. A tap anywhere
 * else on the row looks up the file through the row's ViewHolder position and calls onFileClicked.
 * Row contents are applied by a BaseListItem queued on a ListItemLoader; no downloads happen here.
 */
package com.mirono.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirono.R;
import com.mirono.api.model.FileModel;
import com.mirono.helper.IconHelper;
import com.mirono.helper.list.BaseListItem;
import com.mirono.helper.list.ListItemLoader;
import com.mirono.util.DateUtil;

import java.util.ArrayList;

public abstract class FileListAdapter extends BaseAdapter implements View.OnClickListener
{
	private ListItemLoader loader;
	/**
	 * Filled by callers through clear and add. Clicks look files up here by holder position.
	 */
	private ArrayList<FileModel> models 	= new ArrayList<FileModel>();
	private Context		context;
	
	
	public FileListAdapter(Context context)
	{
		this.context	= context;
		loader   = new ListItemLoader()
					{
						public void onFinished() {}
					};
	}
	
	@Override
	public int getCount() 
	{
		return models.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return models.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//If our list item view is not created yet, inflate it.
		if(convertView==null)
		{
			convertView	= inflator.inflate(R.layout.list_item_team_or_file, null);
			ViewHolder holder 	= new ViewHolder();
			holder.imgProfilePic= (ImageView)convertView.findViewById(R.id.img_profile_pic);
			holder.txtDate 		= (TextView) convertView.findViewById(R.id.txt_date);
			holder.txtName 		= (TextView) convertView.findViewById(R.id.txt_name);
			holder.txtFileSize  = (TextView) convertView.findViewById(R.id.txt_file_size);
			holder.txtRevisions = (TextView) convertView.findViewById(R.id.txt_revision);
			convertView.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder)convertView.getTag();
		holder.position = position;
		//retrieve the model based on the position of this view in the list.
		FileModel model = models.get (position);
		// The whole row forwards clicks to onClick, which falls into its else branch because the
		// row's tag is the ViewHolder.
		convertView.setOnClickListener(this);
		//This holds the worker and the data to be rendered.
		BaseListItem item = new BaseListItem(position, convertView, model )
		{
			@Override
			public void showDataOnUIThread() throws Exception
			{
				ViewHolder holder = (ViewHolder)row.getTag();
				
				FileModel model = (FileModel) data;
				// The icon resource is chosen from the stored filename, while the label shows
				// original_filename.
				holder.imgProfilePic.setImageResource(IconHelper.getIconFromFilename(model.filename));
				// A file with no upload time shows "No revision |" instead of a date.
				if(model.time_uploaded!=null)
					holder.txtDate.setText("Last revision on "+ DateUtil.formatFileListItem(model.time_uploaded) + " |");
				else
					holder.txtDate.setText("No revision |");
				
				holder.txtName.setText(model.original_filename);
				holder.txtFileSize.setText(model.filesize);
				holder.txtFileSize.setVisibility(View.VISIBLE);
				
				// A null revisions list counts as 0 and reads "0 Revisions".
				int revisionCount=0;
				if(model.revisions!=null)
					revisionCount =	model.revisions.size();
				holder.txtRevisions.setText( revisionCount + " Revisions");
				holder.txtRevisions.setVisibility(View.VISIBLE);
				// The file is stored on the label and the adapter is set as its listener, so a tap
				// there reaches the txt_revision branch of onClick.
				holder.txtRevisions.setTag(model);
				
				holder.txtRevisions.setOnClickListener( FileListAdapter.this );
			}
			
			@Override
			public void showData() throws Exception
			{
			}
			
			@Override
			public void clean() throws Exception 
			{
				ViewHolder holder = (ViewHolder)row.getTag();
				holder.imgProfilePic.setImageBitmap(null);
			}
		};
		loader.addThread(position, item);
		return convertView;
	}
	
	public void clear()
	{
		models.clear();
	}
	
	public void add(FileModel m)
	{
		models.add(m);
	}
	private static class ViewHolder
	{
		public ImageView imgProfilePic;
		public TextView txtDate;
		public TextView txtName;
		public TextView txtFileSize;
		public TextView txtRevisions;
		public int 		position;
	}
	
	@Override
	public void onClick(View v) 
	{
		// Dispatches on the view id. Only the revisions label has txt_revision, and every other
		// view is treated as a row whose tag is a ViewHolder.
		if(v.getId()==R.id.txt_revision)
		{
			FileModel file = (FileModel)v.getTag();
			viewFileRevisions(file);
		}
		else
		{
			// If holder.position is out of range, for example after clear, the exception is
			// printed and the click is ignored.
			try
			{
				ViewHolder holder = (ViewHolder)v.getTag();
				FileModel file = models.get(holder.position);
				onFileClicked(file);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	public abstract void onFileClicked( FileModel file );
	public abstract void viewFileRevisions( FileModel file ) ;

}
