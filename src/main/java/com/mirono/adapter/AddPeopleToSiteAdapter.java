/*
 * Lists users, one per row, each with a name, a profile picture and two checkboxes: one for adding
 * the user to the primary site and one for creating a sub-site. getView reuses rows through a
 * ViewHolder, then gives the loader a BaseListItem. Its showDataOnUIThread fills the name and
 * checkboxes, its showData downloads the picture and posts it back through the shared handler, and
 * its clean blanks the picture. Each checkbox's tag holds its row position, so onCheckedChanged
 * can update the matching UserModel. Row taps go to the subclass through onClickedUser.
 */
package com.mirono.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirono.R;
import com.mirono.api.Api;
import com.mirono.api.model.UserModel;
import com.mirono.helper.image.ImageDownloader;
import com.mirono.helper.image.ShowImage;
import com.mirono.helper.list.BaseListItem;
import com.mirono.helper.list.ListItemLoader;

import java.util.Collections;
import java.util.Comparator;

public abstract class AddPeopleToSiteAdapter extends BaseListAdapter<UserModel> implements View.OnClickListener,CompoundButton.OnCheckedChangeListener
{
	private Context context;

	public AddPeopleToSiteAdapter(Context context)
	{
		super(context);

		// Kept in this class's own field; the base class's context gets the same value through
		// super.
		this.context =	context;
		
		// Replaces the loader and image downloader that the base constructor already created, so
		// getView uses these new ones.
		loader		=	new ListItemLoader() {
			@Override
			public void onFinished() {
			}
		};
		
		imageGrabber	=	new ImageDownloader();
	}
	
	public void sortByName()
	{
		// Sorts in place by full name with String.compareTo, so the order is case-sensitive: "Zoe"
		// comes before "adam". The list shows the new order only after notifyDataSetChanged is
		// called.
		Collections.sort(models,new Comparator<UserModel>() {
			@Override
			public int compare(UserModel lhs, UserModel rhs) {
				return lhs.getFullName().compareTo(rhs.getFullName());
			}
		});
	}
	
	public int getCount() {
		return models.size();
	}
	public UserModel getItem(int position) {
		return models.get(position);
	}
	public long getItemId(int position) {
		return position;
	}


	
	/**
	 * Returns the index of the first user whose trimmed, lower-cased full name starts with the
	 * lower-cased initial, or -1 if none does. For example, "jo" matches " John Smith". The
	 * initial itself is not trimmed, and an empty initial matches index 0 whenever the list is not
	 * empty.
	 */
	public int getPosition(String initial)
	{
		int pos	=	0;
		for(UserModel m	:	models)
		{
			if(m.getFullName().trim().toLowerCase().startsWith(initial.toLowerCase()))
				return pos;
			pos	++;
		}
		return -1;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflator	=	(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if(convertView == null)
		{
			convertView	=	inflator.inflate(R.layout.list_item_add_people, null);
			
			ViewHolder holder	=	new ViewHolder();
			holder.imgProfilePic	=	(ImageView) convertView.findViewById(R.id.img_profile_pic);
			holder.txtName			=	(TextView) convertView.findViewById(R.id.txt_name);
			holder.chkAddToSite		=	(CheckBox) convertView.findViewById(R.id.chk_add_to_primary_site);
			holder.chkCreateSubSite	=	(CheckBox) convertView.findViewById(R.id.chk_create_sub_site);
			
			convertView.setTag(holder);
		}

		ViewHolder holder	=	(ViewHolder) convertView.getTag();
		// Set again on every bind because a recycled row moves to a new position; onClick and the
		// image callback both read it.
		holder.position		=	position;
		
		convertView.setOnClickListener(this);
		
		UserModel model	=	models.get(position);

		BaseListItem	item	=	new BaseListItem(position,convertView,model) {
			
			@Override
			public void showDataOnUIThread() throws Exception {
				
				ViewHolder holder	=	(ViewHolder) row.getTag();
				UserModel model		=	(UserModel) data;
				
				holder.txtName.setText(model.getFullName());
				
				// The tag is set before setChecked. On a recycled row the listener from the
				// previous bind is still attached, so if setChecked fires it, the listener writes
				// to this row's user and not to the old one.
				holder.chkAddToSite.setTag(getPosition());
				holder.chkAddToSite.setChecked(model.isAddToPrimarySite());
				holder.chkAddToSite.setOnCheckedChangeListener(AddPeopleToSiteAdapter.this);
				
				holder.chkCreateSubSite.setTag(getPosition());
				holder.chkCreateSubSite.setChecked(model.isCreateSubSite());
				holder.chkCreateSubSite.setOnCheckedChangeListener(AddPeopleToSiteAdapter.this);
			}
			
			@Override
			public void showData() throws Exception {
				
				UserModel model	=	(UserModel) data;
				
				// Rows without a user id get no picture download.
				if(model.user_id == null)
					return;
				
				if(model.profile_pic != null && !model.profile_pic.isEmpty()) 
				{
					// The stored picture path is appended to the upload base URL.
					String	url	=	Api.BASE_URL_UPLOAD + model.profile_pic;
					
					imageGrabber.downloadImage(context, url, new ImageDownloader.OnFinishListener() {
						
						@Override
						public void onFinish(Bitmap bitmap) {
							
							ViewHolder holder	=	(ViewHolder) row.getTag();
							
							// Only show the image if the row still belongs to this item
							if(holder.position == getPosition())
								handler.post(new ShowImage(holder.imgProfilePic, bitmap));
						}
					});
				}
			}
			
			@Override
			public void clean() throws Exception {
				
				ViewHolder holder	=	(ViewHolder) row.getTag();
				// Clears the picture so a recycled row does not keep the previous user's image.
				holder.imgProfilePic.setImageBitmap(null);
			}
		};
		
		
		loader.addThread(position, item);
		
		return convertView;
	}
	
	private static class ViewHolder
	{
		public int position;
		public ImageView imgProfilePic;
		public TextView txtName;
		public CheckBox chkAddToSite;
		public CheckBox chkCreateSubSite;
	}
	
	public abstract void onClickedUser(UserModel model);
	
	public void clear()
	{
		models.clear();
	}
	
	public void add(UserModel m)
	{
		models.add(m);
	}
	@Override
	public void onClick(View v)
	{
		try {
			
			// The row's tag is the ViewHolder set in getView, and its position picks the user. Any
			// failure is only printed.
			ViewHolder holder =	(ViewHolder) v.getTag();
			
			UserModel model	=	getItem(holder.position);
			onClickedUser(model);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Keeps the two choices exclusive for each user. Ticking one clears the other in the
		// model, and notifyDataSetChanged redraws the list so the other box shows unticked. For
		// example, a user with sub-site set who ticks add-to-site ends with add true and sub-site
		// false. Unticking a box changes only its own flag.
		if(buttonView.getId() == R.id.chk_add_to_primary_site)
		{
			int pos	=	(Integer) buttonView.getTag();
			getItem(pos).setAddToPrimarySite(isChecked);
			
			if(isChecked && getItem(pos).isCreateSubSite())
			{
				getItem(pos).setCreateSubSite(false);
				notifyDataSetChanged();
			}
		}
		else if(buttonView.getId() == R.id.chk_create_sub_site)
		{
			int pos	=	(Integer) buttonView.getTag();
			getItem(pos).setCreateSubSite(isChecked);
			
			if(isChecked && getItem(pos).isAddToPrimarySite())
			{
				getItem(pos).setAddToPrimarySite(false);
				notifyDataSetChanged();
			}
		}
	}
}
