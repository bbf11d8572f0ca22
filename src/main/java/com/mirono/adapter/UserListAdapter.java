/*
 * Feeds a list of UserModel entries to an Android list, filling each row with a name, a profile
 * picture and an optional add icon. getView builds a BaseListItem for each row and queues it on
 * the ListItemLoader: showDataOnUIThread sets the text and icon, showData downloads the picture
 * through ImageDownloader, and clean blanks the picture. The addToSite and searchFlag settings and
 * the favoriteMembers list decide whether the add icon shows. Clicks on the icon or the whole row
 * go to abstract callbacks that a subclass supplies.
 */
package com.mirono.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirono.R;
import com.mirono.api.Api;
import com.mirono.api.model.UserModel;
import com.mirono.helper.image.ImageDownloader;
import com.mirono.helper.image.ShowImage;
import com.mirono.helper.list.BaseListItem;
import com.mirono.helper.list.ListItemLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class UserListAdapter extends BaseListAdapter<UserModel> implements View.OnClickListener
{
	private boolean searchFlag = false;
	private boolean addToSite = false;
	private ArrayList<UserModel> favoriteMembers = new ArrayList<UserModel>();
	private Context context;
	
	public boolean getSearchFlag(){
		return searchFlag;
	}
	
	public void setSearchFlag(boolean flag){
		this.searchFlag = flag;
	}
	
	public void setAddToSite(boolean addToSite)
	{
		this.addToSite = addToSite;
	}
	
	// To add the exisiting members of favoriate list
	public void setFavoriteMembersArray(ArrayList<?> members)
	{
		// The list is cleared first and each element is cast to UserModel, so an element of
		// another type throws part-way and leaves the list only partly filled.
		favoriteMembers.clear();
		for (Object user : members) {
			favoriteMembers.add((UserModel) user);
		}
	}
	//To get the favorite members
	public ArrayList<?> getFavoriteMembersArray(){
		return favoriteMembers;
	}
	
	public void addUserToFavoriteList(UserModel member){
		// No duplicate check, so the same user can be added more than once.
		favoriteMembers.add(member);
	}
	
	public UserListAdapter(Context context)
	{
		super(context);
		this.context = context;
		loader = new ListItemLoader() 
		{
			@Override
			public void onFinished() {
			}
		};
		
		imageGrabber = new ImageDownloader();
	}

	public void sortByName()
	{
		// String compareTo orders by character code, so uppercase names come before lowercase
		// ones, e.g. "Zoe" before "adam".
		Collections.sort(models, new Comparator<UserModel>() 
		{
			@Override
			public int compare(UserModel lhs, UserModel rhs) {
				return lhs.getFullName().compareTo(rhs.getFullName());
			}
		});
	}
	
	
	@Override
	public int getCount() 
	{
		return models.size();
	}
	
	@Override
	public UserModel getItem(int position) 
	{
		return models.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	
	/**
	 * Returns the index of the first model whose trimmed, lowercased full name starts with the
	 * lowercased initial, or -1 if none matches; e.g. "B" against ["  Anna", "bob"] gives 1, and
	 * an empty initial matches index 0.
	 */
	public int getPosition(String initial)
	{
		int pos = 0;
		for (UserModel m : models) {
			if(m.getFullName().trim().toLowerCase().startsWith(initial.toLowerCase()))
			{
				return pos;
			}
			pos++;
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflator = (LayoutInflater) context.getSystemService
              (Context.LAYOUT_INFLATER_SERVICE);
		
		// Only a newly inflated row gets a ViewHolder tag, and recycled rows reuse it, so later
		// code can always read the holder from the tag.
		if(convertView == null)
		{
			convertView = inflator.inflate(R.layout.list_item_user, null);
			ViewHolder holder = new ViewHolder();
			holder.imgProfilePic = (ImageView)convertView.findViewById(R.id.img_profile_pic);
			holder.addIcon = (ImageView)convertView.findViewById(R.id.add_icon);
			holder.txtName = (TextView)convertView.findViewById(R.id.txt_name);
			convertView.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder)convertView.getTag();
		// Records which position this recycled view now shows, so the download callback and the
		// row click can tell whether the view still belongs to them.
		holder.position = position;
		
		convertView.setOnClickListener(this);
		// The icon carries its own model, so onClick can read the user straight from the clicked
		// icon.
		holder.addIcon.setTag(models.get(position));
		holder.addIcon.setOnClickListener(this);
		
		UserModel model = models.get(position);
		
		BaseListItem item = new BaseListItem(position, convertView ,model) 
		{
			@Override
			public void showDataOnUIThread() throws Exception 
			{
				ViewHolder holder = (ViewHolder)row.getTag();
				UserModel model = (UserModel)data;
				holder.txtName.setText(model.getFullName());
				
				StringBuilder phones = new StringBuilder();
				if(model.work_number != null && model.work_number
						.trim().length() > 0)
				{
					phones.append("Work: " + model.work_number + ", ");
				}
				if(model.cell_number != null && model.cell_number
						.trim().length() > 0)
				{
					phones.append("Cell: " + model.cell_number + ", ");
				}
					
				// addToSite takes precedence and always shows the icon; in search mode the icon
				// shows unless the user_id matches a favorite, where the return ends the scan;
				// otherwise the icon is hidden.
				if(addToSite){
					holder.addIcon.setVisibility(View.VISIBLE);
				}else if (getSearchFlag()){
					holder.addIcon.setVisibility(View.VISIBLE);
					for (UserModel favModel : favoriteMembers) {
						// to make user "added" mark to hide when he/she alreay added in to Favoriate list
						if(model.user_id.equals(favModel.user_id)){
							holder.addIcon.setVisibility(View.GONE);
							return;
						}
					}
				}else{
					holder.addIcon.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void showData() throws Exception 
			{
				UserModel model = (UserModel)data;
				// Downloads only when user_id is set and profile_pic is non-empty, building the
				// URL by appending profile_pic to Api.BASE_URL_UPLOAD.
				if(model.user_id != null && (model.profile_pic != null && !model.profile_pic.equals("")))
				{
					String url = Api.BASE_URL_UPLOAD + model.profile_pic;
					imageGrabber.downloadImage(context, url, new ImageDownloader.OnFinishListener() {
						
						@Override
						public void onFinish(Bitmap bitmap) 
						{
							ViewHolder holder = (ViewHolder)row.getTag();
							// If the view has since been recycled for another position, the bitmap
							// is dropped so it does not appear in the wrong row.
							if(holder.position == position)
							{
								handler.post(new ShowImage(holder.imgProfilePic, bitmap));
							}
						}
					});
				}
			}
			
			@Override
			public void clean() throws Exception
			{
				// Blanks the picture so a recycled row does not show the previous user's image
				// while the new one loads.
				ViewHolder holder = (ViewHolder)row.getTag();
				holder.imgProfilePic.setImageBitmap(null);
			}
		};
		
		loader.addThread(position, item);
		return convertView;
	}

	@Override
	public void clear()
	{
		models.clear();
	}
	
	@Override
	public void add(UserModel m)
	{
		models.add(m);
	}

	@Override
	public void onClick(View view) 
	{
		// The icon's tag is a UserModel, while a whole row's tag is a ViewHolder, so the view id
		// picks which cast is valid.
		if(view.getId() == R.id.add_icon)
		{
			UserModel model = (UserModel) view.getTag();
			if(addToSite)
				addMemberToLocation(model);
			else
				addAsFavoriteMember(model);
		}
		else // for whole item
		{
			try 
			{
				ViewHolder holder = (ViewHolder)view.getTag();
				UserModel model = getItem(holder.position);
				
				onClickedUser(model);
			}
			catch (Exception e) 
			{
				// Any failure while reading the holder or the item is printed and otherwise
				// ignored.
				e.printStackTrace();
			}
		}
	}
	
	public abstract void onClickedUser(UserModel member);
	public abstract void addAsFavoriteMember(UserModel member);
	public abstract void addMemberToLocation(UserModel member);

	/**
	 * Caches the row's child views and its current position to avoid repeated findViewById calls.
	 */
	private class ViewHolder
	{
		public ImageView imgProfilePic;
		public TextView txtName;
		public ImageView addIcon;
		public int position;
	}
}
