/*
 * Shows a list of check-ins, each row with the user's name, the site, a checked-in or checked-out
 * caption with its date and time, and a profile picture. getView reuses or inflates a row, then
 * queues a BaseListItem with loader whose callbacks fill the text, download the picture and clear
 * the old one. Models come in through add and clear.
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
import com.mirono.api.model.CheckinModel;
import com.mirono.helper.image.ImageDownloader;
import com.mirono.helper.image.ShowImage;
import com.mirono.helper.list.BaseListItem;
import com.mirono.helper.list.ListItemLoader;
import com.mirono.util.DateUtil;

import java.util.ArrayList;

public class CheckinListAdapter extends BaseAdapter{
	/**
	 * Backing list; getCount, getItem and getView index into it directly.
	 */
	private ArrayList<CheckinModel> models=new ArrayList<CheckinModel>();
	Context context;
	private ListItemLoader loader;
	/**
	 * Bound to the looper of the thread that builds the adapter; download results are posted
	 * through it.
	 */
	Handler handler=new Handler();
	ImageDownloader imageGrabber;
	public CheckinListAdapter(Context context){
		this.context=context;
		loader=new ListItemLoader() {
			@Override
			public void onFinished() {
				
			}
		};
		imageGrabber=new ImageDownloader();
	}
	@Override
	public int getCount() {
		return models.size();
	}

	@Override
	public Object getItem(int position) {
		return models.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they change when the list is cleared and refilled.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Rows are inflated only when the ListView has none to recycle; a reused row keeps its
		// ViewHolder tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_checkin, null);
			ViewHolder holder = new ViewHolder();
			holder.imgProfilePic=(ImageView)convertView.findViewById(R.id.img_profile_pic);
			holder.txtDate=(TextView)convertView.findViewById(R.id.txt_date);
			holder.txtName=(TextView)convertView.findViewById(R.id.txt_name);
			holder.txtSite=(TextView)convertView.findViewById(R.id.txt_site);
			holder.txtSiteCaption=(TextView)convertView.findViewById(R.id.txt_site_caption);
			holder.txtTime=(TextView)convertView.findViewById(R.id.txt_time);
			holder.txtTimeAMPM=(TextView)convertView.findViewById(R.id.txt_time_am_pm);
			convertView.setTag(holder);
		}
		
		final ViewHolder holder=(ViewHolder)convertView.getTag();
		// Updated on every bind, so a download started for an earlier position can see that the
		// row has moved on and drop its picture.
		holder.position=position;
		
		CheckinModel model=models.get(position);
			
		BaseListItem item=new BaseListItem(position,convertView,model){
			public void showDataOnUIThread() throws Exception {
				ViewHolder holder=(ViewHolder)row.getTag();
				CheckinModel model=(CheckinModel)data;

				// A check-in without its user, which showData allows for, shows no name.
				holder.txtName.setText(model.user!=null?model.user.first_name+" "+model.user.last_name:"");
				if(model.location!=null){
					if(model.location.name!=null){holder.txtSite.setText(model.location.name);}
				}
				else{holder.txtSite.setText("Site#"+model.location_id);}
				
				// A non-blank check-out date wins, while "   " counts as absent and the row shows
				// the check-in date. Either time text must contain a space to fill both time
				// views.
				if(model.date_check_out!=null&&model.date_check_out.trim().length()>0){
					holder.txtSiteCaption.setText("Checked out from ");
					holder.txtDate.setText(DateUtil.formatCheckinListItem(model.date_check_out));
					String time=DateUtil.formatCheckinListItemTime(model.date_check_out);
					holder.txtTime.setText(time.split(" ")[0]);
					holder.txtTimeAMPM.setText(time.split(" ")[1]);
				}
				else{
					holder.txtSiteCaption.setText("Checked into ");
					holder.txtDate.setText(DateUtil.formatCheckinListItem(model.date_check_in));
					String time=DateUtil.formatCheckinListItemTime(model.date_check_in);
					holder.txtTime.setText(time.split(" ")[0]);
					holder.txtTimeAMPM.setText(time.split(" ")[1]);
				}
			}

			public void showData() throws Exception {
				CheckinModel model=(CheckinModel)data;
				
				if(model.user!=null){
					String url=Api.BASE_URL_UPLOAD+model.user.profile_pic;
					imageGrabber.downloadImage(context, url, new ImageDownloader.OnFinishListener(){
						@Override
						public void onFinish(Bitmap bitmap) {
							ViewHolder holder=(ViewHolder)row.getTag();
							// Skips the image if the recycled row now shows another position.
							if(holder.position==position){handler.post(new ShowImage(holder.imgProfilePic,bitmap));}
						}							
					});
				}
			}

			public void clean() throws Exception {
				ViewHolder holder=(ViewHolder)row.getTag();
				// Clears the picture so a recycled row does not keep the previous user's image.
				holder.imgProfilePic.setImageBitmap(null);
			}
			
		};
		loader.addThread(position, item);
		
		return convertView;
	}
	
	class ViewHolder{
		public TextView txtDate,txtName,txtSite,txtSiteCaption,txtTime,txtTimeAMPM;
		public ImageView imgProfilePic;
		public int position;
	}
	
	/**
	 * Neither clear nor add refreshes the list; callers follow them with notifyDataSetChanged.
	 */
	public void clear(){models.clear();}
	public void add(CheckinModel m){models.add(m);}
}
