/*
 * Binds device contacts to checkable rows that show a name, an email and a photo. Ticking a
 * checkbox writes straight into the contact's selected flag, so choices survive row recycling and
 * can be read from the data later. Text, photo and check state are applied by a BaseListItem
 * queued per position, and clean clears the photo.
 */
package com.mirono.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirono.R;
import com.mirono.helper.list.BaseListItem;
import com.hs.util.ContactUtil;

public class ContactListAdapter extends BaseListAdapter<ContactUtil.ContactInfo>
{	
	
	public ContactListAdapter(Context context)
	{
		super(context);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		//If our list item view is not created yet, inflate it.
		if(convertView==null)
		{
			convertView = this.getLayoutInflater().inflate(R.layout.list_item_contact, null);
			ViewHolder holder			= new ViewHolder();
			holder.chkSelect			= (CheckBox)convertView.findViewById(R.id.chk_select_contact);
			holder.profilePic			= (ImageView)convertView.findViewById(R.id.img_profile_pic);
			holder.name					= (TextView) convertView.findViewById(R.id.txt_name);
			holder.email				= (TextView) convertView.findViewById(R.id.txt_email);
			
			//store the holder with the view
			convertView.setTag(holder);
		}
		
		final ContactUtil.ContactInfo contact = getItem(position);
		ViewHolder holder 	  = (ViewHolder)convertView.getTag();
		
		// The listener is replaced on every bind, before the queued item calls setChecked. The
		// restored check state is therefore written to this contact and not to the one the
		// recycled row showed before.
		holder.chkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				contact.selected = isChecked;
			}
		});
		BaseListItem item = new BaseListItem(position, convertView, contact ) {
			
			@Override
			public void showDataOnUIThread() throws Exception 
			{	
				ViewHolder holder 	  = (ViewHolder)row.getTag();
				ContactUtil.ContactInfo c = (ContactUtil.ContactInfo)data;
				holder.name.setText( c.name );
				holder.email.setText(c.email);
				// The photo URI is looked up by contact_id on each bind.
				holder.profilePic.setImageURI(ContactUtil.getPhotoUri(context, c.contact_id));
				// This call fires the listener set above, which writes the same value back into
				// c.selected.
				holder.chkSelect.setChecked(c.selected);
			}
			
			@Override
			public void showData() throws Exception 
			{
				//No data operation
			}

			@Override
			public void clean() throws Exception 
			{
				ViewHolder holder 	  = (ViewHolder)row.getTag();
				// Drops the photo so that a recycled row does not keep the previous contact's
				// image.
				holder.profilePic.setImageBitmap(null);
			}
		};
		
		//Add the request to the loader's queue
		loader.addThread( position, item );
		
		return convertView;
	}
	
	private static class ViewHolder
	{
		public TextView name;
		public TextView email;
		public CheckBox chkSelect;
		public int position;
		public ImageView profilePic;
	}
}
