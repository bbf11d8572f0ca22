/*
 * Renders notification rows from BaseListAdapter's items; each bind builds a BaseListItem and
 * gives it to the loader keyed by position. Its showDataOnUIThread fills in the creator name,
 * site, note, date and view-details button. Its showData fetches the creator's profile picture by
 * URL and posts it only if the row still holds the same position, and clean puts back the app
 * icon. Tapping view details hands the tagged model to the subclass's onClickedViewDetails.
 */
package com.mirono.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirono.R;
import com.mirono.api.Api;
import com.mirono.api.model.NotificationModel;
import com.mirono.helper.image.ImageDownloader;
import com.mirono.helper.image.ShowImage;
import com.mirono.helper.list.BaseListItem;
import com.mirono.util.DateUtil;

public abstract class NotificationListAdapter extends BaseListAdapter<NotificationModel> implements
		OnClickListener {

	public NotificationListAdapter(Context context) {
		super(context);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflator = getLayoutInflater();

		if (convertView == null) {
			convertView = inflator.inflate(R.layout.list_item_notification, null);
			ViewHolder holder = new ViewHolder();
			holder.imgProfilePic = (ImageView) convertView.findViewById(R.id.img_profile_pic);
			holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
			holder.txtDate = (TextView) convertView.findViewById(R.id.txt_date);
            holder.txtSite = (TextView) convertView.findViewById(R.id.txt_site);
			holder.txtNote = (TextView) convertView.findViewById(R.id.txt_note);
			holder.btnViewDetails = (Button) convertView.findViewById(R.id.btn_view_details);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		// Stored so the picture callback can tell whether this row was rebound to another item
		// before the download finished.
		holder.position = position;

		NotificationModel model = getItem(position);

		BaseListItem item = new BaseListItem(position, convertView, model) {
			public void showDataOnUIThread() throws Exception {
				
				NotificationModel model = (NotificationModel) data;
				ViewHolder holder = (ViewHolder) row.getTag();

				// A notification with no creator shows an empty name.
				holder.txtName.setText(model.created_by_user != null ? model.created_by_user.getFullName() : "");
                // Site text is set only when the layout has the site view and the notification has
                // a location.
                if(holder.txtSite!=null&&model.location!=null) {
                    holder.txtSite.setText(model.location.name);
                }
				holder.txtNote.setText(model.note);
				holder.txtDate.setText(DateUtil.formatNotificationDate(model.date_created));

				// The button is tagged with the model when shown, and onClick reads the model from
				// that tag; rows without details hide the button entirely.
				if(model.hasDetails()) {
					holder.btnViewDetails.setVisibility(Button.VISIBLE);
					holder.btnViewDetails.setTag(model);
					holder.btnViewDetails.setOnClickListener(NotificationListAdapter.this);
				} else {
					holder.btnViewDetails.setVisibility(Button.GONE);
				}
				
			}

			public void showData() throws Exception {
				NotificationModel model = (NotificationModel) data;

				// No request is made unless there is both a creator and a picture path.
				if (model.created_by_user != null
						&& model.created_by_user.profile_pic != null) {
					// The stored picture path is appended to the upload base URL.
					String url = Api.BASE_URL_UPLOAD + model.created_by_user.profile_pic;
					imageGrabber.downloadImage(context, url,
							new ImageDownloader.OnFinishListener() {
								public void onFinish(Bitmap bitmap) {
									ViewHolder holder = (ViewHolder) row.getTag();
									// If the row now shows a different position, the bitmap is
									// dropped; for example, a row rebound to 7 while position 3's
									// picture was loading keeps it off the wrong notification.
									if (holder.position == position) {
										ShowImage show = new ShowImage(
												holder.imgProfilePic, bitmap);
										// The image is posted through the handler rather than set
										// inside the download callback.
										handler.post(show);
										
									}
								}
							});
				}

			}

			public void clean() throws Exception {
				ViewHolder holder = (ViewHolder) row.getTag();
				// Puts back the app icon so the row holds a default picture until a download
				// replaces it.
				holder.imgProfilePic.setImageResource(R.drawable.app_icon);
			}
		};

		loader.addThread(position, item);
		return convertView;

	}

	@Override
	public void onClick(View v) {

		// Only the view-details button is handled here.
		if (v.getId() == R.id.btn_view_details) {

			NotificationModel model = (NotificationModel) v.getTag();
            onClickedViewDetails(model);
			
		}
		
	}

    public abstract void onClickedViewDetails(NotificationModel model);

	private class ViewHolder {
		public int position;
		public TextView txtNote;
		public TextView txtDate;
        public TextView txtSite;
		public TextView txtName;
		public ImageView imgProfilePic;
		public Button btnViewDetails;
	}

}
