/*
 * Lists members with their name, phones, skills and profile picture, and keeps a separate list of
 * favourites. When the search flag is on, each row shows an add icon unless the member's user_id
 * is already among the favourites. Tapping the icon passes that member to the subclass's
 * addAsFavoriteMember. Rows are filled through a BaseListItem queued on a ListItemLoader, and
 * profile pictures are downloaded and posted back through a Handler.
 */
package com.mirono.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirono.R;
import com.mirono.api.Api;
import com.mirono.api.model.SkillModel;
import com.mirono.api.model.UserModel;
import com.mirono.helper.image.ImageDownloader;
import com.mirono.helper.image.ShowImage;
import com.mirono.helper.list.BaseListItem;
import com.mirono.helper.list.ListItemLoader;
import com.mirono.util.CALogger;

import java.util.ArrayList;

public abstract class FavoriteMembersListAdapter extends BaseAdapter implements View.OnClickListener
{
	/**
	 * Holds the rows shown in the list. Callers fill it with clear and add, and positions index
	 * into it directly.
	 */
	private ArrayList<UserModel> models 	= new ArrayList<UserModel>();
	private ListItemLoader loader;
	
	Context context;
	ImageDownloader imageGrabber;
	Handler	handler	= new Handler();
	/**
	 * When true, rows show the add icon for members who are not favourites. When false, the icon
	 * is always hidden.
	 */
	private boolean searchFlag = false;
	/**
	 * Matched against rows by user_id only, so a duplicate entry changes nothing on screen.
	 */
	ArrayList<UserModel> favoriteMembers = new ArrayList<UserModel>();
		 	
	public FavoriteMembersListAdapter(Context context)
	{
		this.context = context;
		loader   = new ListItemLoader()
		{
		public void onFinished() {}
		};
		imageGrabber = new ImageDownloader();
	}
	
	public boolean getSearchFlag()
	{
		return searchFlag;
	}
	public void setSearchFlag(boolean flag)
	{
		searchFlag = flag;
	}
	
	/**
	 * Each element is cast to UserModel. If one is of another type, a ClassCastException stops the
	 * loop and leaves the list partly filled.
	 */
	public void setFavoriteMembersArray(ArrayList<?> members)
	{
		favoriteMembers.clear();
		
		for(Object obj : members )
		{
			UserModel user = (UserModel)obj;
			favoriteMembers.add(user);
		}
		
	}
	/**
	 * Returns the field itself, so changes a caller makes alter what the rows compare against.
	 */
	public ArrayList<?> getFavoriteMembersArray()
	{
		return favoriteMembers;
	}
	public void addUserToFavoriteList(UserModel user)
	{
		favoriteMembers.add(user);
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
	
	/**
	 * Returns the index of the first member whose trimmed full name starts with initial, ignoring
	 * case, or -1 if none does. For example, "ja" matches "  Jane Doe" because the trimmed name is
	 * "jane doe".
	 */
	public int getPosition(String initial)
	{
		int pos=0;
		for (UserModel m:models)
		{
			if(m.getFullName().trim().toLowerCase().startsWith(initial.toLowerCase()))
				return pos;
			pos++;
		}
		return -1;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//If our list item view is not created yet, inflate it.
		if(convertView==null)
		{
			convertView	= inflator.inflate(R.layout.list_item_my_network, null);
			ViewHolder holder 	= new ViewHolder();
			holder.imgProfilePic  = (ImageView)convertView.findViewById(R.id.img_profile_pic);
			holder.addIcon= (ImageView)convertView.findViewById(R.id.add_icon);
			
			holder.txtSkill		= (TextView) convertView.findViewById(R.id.txt_skill);
			holder.txtName 		= (TextView) convertView.findViewById(R.id.txt_name);
			holder.txtPhone 		= (TextView) convertView.findViewById(R.id.txt_phone);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder)convertView.getTag();
		holder.position = position;
		// The row's model is stored on the icon so onClick can tell which member was tapped
		// without looking up the position.
		holder.addIcon.setTag(models.get(position));
		holder.addIcon.setOnClickListener(this);
		//retrieve the model based on the position of this view in the list.
		final UserModel model = models.get (position);
		//This holds the worker and the data to be rendered.
		BaseListItem item = new BaseListItem(position, convertView, model )
		{
			@Override
			public void showDataOnUIThread() throws Exception 
			{
				ViewHolder holder = (ViewHolder)row.getTag();
				
				UserModel model = (UserModel) data;
				holder.txtName.setText(model.first_name+" "+model.last_name);
				
				StringBuilder phones = new StringBuilder();
				
				// Each non-blank number adds a "label: number, " part. For example, work "555" and
				// cell "777" build "Work: 555, Cell: 777, ", and dropping the last two characters
				// gives "Work: 555, Cell: 777".
				if(model.work_number!=null && model.work_number.trim().length()>0)
					phones.append("Work: "+model.work_number +", ");
				
				if(model.cell_number!=null && model.cell_number.trim().length()>0)
					phones.append("Cell: "+model.cell_number +", ");
				
				
				if(phones.toString().length()>2)
					holder.txtPhone.setText(phones.substring(0, phones.length() - 2));
				else
					holder.txtPhone.setText(phones);
				
				String skills ="";
				// Skill names are joined with commas, null names are skipped, and one trailing
				// comma is removed. So ["Java", null, "SQL"] becomes "Java,SQL".
				if(model.skills!=null&&model.skills.size()!=0)
				{
					StringBuffer buff = new StringBuffer();
					for (SkillModel m : model.skills)
					{
						if(m.skill_name!=null)
							buff.append( m.skill_name+"," );
					}
					skills=buff.toString();
					if(skills.length()>0 && skills.charAt(skills.length()-1)==',')
						skills = skills.substring(0, skills.length()-1 );
				}
				holder.txtSkill.setText(skills);
				
				if(getSearchFlag())
				{
					holder.addIcon.setVisibility(View.VISIBLE);
					
					for(UserModel favModel : favoriteMembers)
					{
						CALogger.getInstance(context).print("current user="+model.user_id + " fav user="+ favModel.user_id);
						// Hides the icon and stops at the first favourite with the same user_id.
						if(model.user_id.equals(favModel.user_id))
						{
							holder.addIcon.setVisibility(View.GONE);
							return;
						}
					}
				}
				else
				{
					holder.addIcon.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void showData() throws Exception
			{
				UserModel model = (UserModel) data;
				// A download starts only with a user_id and a non-empty picture path. Otherwise
				// the image view keeps what clean left, which is no bitmap.
				if(model.user_id!=null && (model.profile_pic!=null && model.profile_pic.length()>0))
				{
					String url = Api.BASE_URL_UPLOAD + model.profile_pic;
						imageGrabber.downloadImage(context, url, new ImageDownloader.OnFinishListener()
						{
							public void onFinish(final Bitmap bitmap)
							{
								ViewHolder holder = (ViewHolder)row.getTag();
								// Drops the bitmap if the row has been rebound to another position
								// while the download ran.
								if(holder.position==position)
										handler.post( new ShowImage(holder.imgProfilePic, bitmap));
							}
						});
				}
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
	
	public void add(UserModel m)
	{
		models.add(m);
	}
	class ViewHolder
	{
		public ImageView imgProfilePic;
		public ImageView addIcon;
		public TextView txtName;
		public TextView txtSkill;
		public TextView txtPhone;
		public int 		position;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// Only the add icon is handled. This adapter does not add the member to
			// favoriteMembers itself; that is left to the subclass, for example through
			// addUserToFavoriteList.
			case R.id.add_icon:
				CALogger.getInstance(context).print("in ");
				UserModel model = (UserModel)v.getTag();
				addAsFavoriteMember(model);
				break;
		}
		
	}
	
	public abstract void addAsFavoriteMember(UserModel userModel);
}
