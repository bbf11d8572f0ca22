/*
 * Shows folders from BaseListAdapter's items as one-line rows of names and reports the tapped
 * row's folder to the subclass through onSelected. The row's tag holds a ViewHolder whose position
 * is refreshed on each bind, and onClick uses that position to find the folder.
 */
package com.mirono.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirono.R;
import com.mirono.api.model.FolderModel;

public abstract class FolderListAdapter extends BaseListAdapter<FolderModel> implements
		OnClickListener {

	public FolderListAdapter(Context context) {
		super(context);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.list_item_folder, null);
			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.txt_name);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.position = position;
		holder.name.setText(getItem(position).name);
		// The whole row is clickable; onClick reads the holder from the row's tag, so the position
		// set just above decides which folder is picked.
		convertView.setOnClickListener(this);
		return convertView;
	}

	private static class ViewHolder {
		public TextView name;
		public int position;
	}
	
	@Override
	public void onClick(View v) {
		ViewHolder holder = (ViewHolder)v.getTag();
		FolderModel folder = getItem(holder.position);
		onSelected(folder);
	}

	public abstract void onSelected(FolderModel folder);


}
