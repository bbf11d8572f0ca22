/*
 * Feeds a list of file revision rows from an in-memory list of models that is filled through add
 * and emptied through clear. getView inflates or reuses a row, keeps its views in a ViewHolder,
 * and ties the download link to the row's model. It then hands a BaseListItem to the loader, whose
 * showDataOnUIThread fills in the icon, date, name and size. A tap on the download link reaches
 * onClick, which passes the tagged model to the subclass's downloadFile.
 */
package com.mirono.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirono.R;
import com.mirono.api.model.FileRevisionModel;
import com.mirono.helper.IconHelper;
import com.mirono.helper.list.BaseListItem;
import com.mirono.helper.list.ListItemLoader;
import com.mirono.util.DateUtil;

import java.util.ArrayList;

public abstract class FileRevisionAdapter extends BaseAdapter implements OnClickListener {

	/**
	 * Backing list for getCount, getItem and getView, so valid positions run from 0 to size minus
	 * one.
	 */
	private ArrayList<FileRevisionModel> models = new ArrayList<FileRevisionModel>();
	private ListItemLoader loader;
	private Context context;

	public FileRevisionAdapter(Context context) {
		this.context = context;
		// The loader's finish callback does nothing; in this class the loader only receives rows
		// through addThread.
		loader = new ListItemLoader() {
			public void onFinished() {
			}
		};
	}

	public int getCount() {
		return models.size();
	}

	public Object getItem(int position) {
		return models.get(position);
	}

	/**
	 * Ids are plain positions.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Views are looked up once per inflated row and kept in its tag; a recycled row reuses
		// that holder.
		if (convertView == null) {
			convertView = inflator.inflate(R.layout.list_item_team_or_file, null);
			ViewHolder holder = new ViewHolder();
			holder.imgProfilePic = (ImageView) convertView.findViewById(R.id.img_profile_pic);
			holder.txtDate = (TextView) convertView.findViewById(R.id.txt_date);
			holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
			holder.txtFileSize = (TextView) convertView.findViewById(R.id.txt_file_size);
			holder.txtDownload = (TextView) convertView.findViewById(R.id.txt_download);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.position = position;

		FileRevisionModel model = models.get(position);

		// The model sits in the link's tag so onClick knows which revision to download without a
		// position lookup; it is set again on each bind so a recycled row points at its new model.
		holder.txtDownload.setTag(model);
		holder.txtDownload.setOnClickListener(this);

		// set file type icon path
		BaseListItem item = new BaseListItem(position, convertView, model) {
			public void showDataOnUIThread() throws Exception {
				ViewHolder holder = (ViewHolder) row.getTag();
				FileRevisionModel model = (FileRevisionModel) data;
				holder.imgProfilePic.setImageResource(IconHelper
						.getIconFromFilename(model.filename));
				// A revision with a null time_uploaded shows "No revision" and never reaches
				// DateUtil.
				if (model.time_uploaded != null) {
					holder.txtDate.setText("Last revision on " + DateUtil.formatFileListItem(model.time_uploaded));
				} else {
					holder.txtDate.setText("No revision");
				}
				holder.txtName.setText(model.original_filename);
				holder.txtFileSize.setText(model.filesize);
				holder.txtFileSize.setVisibility(TextView.VISIBLE);
				holder.txtDownload.setVisibility(TextView.VISIBLE);
			}

			public void showData() throws Exception {
			}

			// Clears the icon image when the loader cleans this item.
			public void clean() throws Exception {
				ViewHolder holder = (ViewHolder) row.getTag();
				holder.imgProfilePic.setImageBitmap(null);
			}
		};
		loader.addThread(position, item);

		return convertView;
	}

	private class ViewHolder {
		public TextView txtDownload;
		public TextView txtFileSize;
		public ImageView imgProfilePic;
		public TextView txtDate;
		public TextView txtName;
		public int position;
	}

	/**
	 * Neither clear nor add notifies the list, so the caller must refresh the view afterwards.
	 */
	public void clear() {
		models.clear();
	}

	public void add(FileRevisionModel m) {
		models.add(m);
	}

	@Override
	public void onClick(View v) {

		// Only the download link is handled; clicks from any other view are ignored.
		if (v.getId() == R.id.txt_download) {
			FileRevisionModel m = (FileRevisionModel) v.getTag();
			downloadFile(m);
		}
		
	}

	public abstract void downloadFile(FileRevisionModel m); 

}
