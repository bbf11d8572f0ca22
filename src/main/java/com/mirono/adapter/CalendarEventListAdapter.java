/*
 * Builds rows for a mixed list whose models are either calendar events or timeline entries, the
 * latter being tasks, discussion posts or check-ins. getView picks a layout by model type and
 * fields and fills event rows at once. For a timeline row it wraps the model in a BaseListItem
 * queued with loader, whose callbacks fill the text, download the profile and attached pictures,
 * and reset the row. Download results reach the views through one shared Handler. Taps come back
 * to onClick, which either completes a task through the subclass's doCompleteTask or passes the
 * row's model to onItemClick.
 */
package com.mirono.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirono.R;
import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.EventModel;
import com.mirono.api.model.PictureModel;
import com.mirono.api.model.TimelineModel;
import com.mirono.api.model.UserModel;
import com.mirono.helper.image.ImageDownloader;
import com.mirono.helper.image.ShowImage;
import com.mirono.helper.list.BaseListItem;
import com.mirono.helper.list.ListItemLoader;
import com.mirono.util.DateUtil;

import java.util.ArrayList;

/**
 * Subclasses must implement doCompleteTask and may override onItemClick; the adapter registers
 * itself as the click listener on rows and on task check boxes.
 */
public abstract class CalendarEventListAdapter extends BaseListAdapter implements View.OnClickListener{
	/**
	 * Created with the adapter, so Runnables posted here run on the looper of the thread that
	 * built it; every download callback goes through it before touching views.
	 */
	private Handler handler=new Handler();
	private ListItemLoader loader;
	private ImageDownloader imageGrabber;
	/**
	 * Read once at construction and compared with a task's assignee, so the row can say "you"
	 * instead of a name.
	 */
	private UserModel currentUser;
	/**
	 * Starts true and nothing in this class changes it, so rows show the site and hide the comment
	 * count.
	 */
	private boolean isDashboard=true;
	public CalendarEventListAdapter(Context context) {
		super(context);
		// Its finish callback is empty; getView hands each timeline row to it.
		loader=new ListItemLoader() {
			@Override
			public void onFinished() {
				
			}
		};
		imageGrabber=new ImageDownloader();
		currentUser=new Session(context).getUser();
	}
	/**
	 * Inflates a new row on every call and ignores convertView, so each holder and tag set here
	 * belongs only to the row returned.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		Object o =models.get(position);
		if(o instanceof EventModel){
			convertView=getLayoutInflater().inflate(R.layout.list_item_calendar_event, null);
			TextView txtTime=(TextView) convertView.findViewById(R.id.txt_time);
			TextView txtTimeAMPM=(TextView) convertView.findViewById(R.id.txt_time_am_pm);
			TextView txtNote=(TextView) convertView.findViewById(R.id.txt_note);
			TextView txtUser=(TextView) convertView.findViewById(R.id.txt_user);
			EventModel event=(EventModel)o;
			txtNote.setText(event.title);
			if(event.user!=null){
				txtUser.setText(event.user.getFullName());
			}
			// The formatted time must contain a space: a result such as "9:30 PM" puts "9:30" in
			// txtTime and "PM" in the AM/PM view, and without a space index 1 throws.
			String[] timeParts=DateUtil.formatEventItemTime(event.start_time).split(" ");
			txtTime.setText(timeParts[0]);
			txtTimeAMPM.setText(timeParts[1]);
			// onClick tests for this EventModel tag to tell event rows apart from timeline rows,
			// whose tag is a ViewHolder.
			convertView.setTag(event);
			convertView.setOnClickListener(this);
		}
		else  if(o instanceof TimelineModel){
			final TimelineModel model=(TimelineModel)o;
			LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Entries with no task and discussion_only null or "0" are check-ins and use the
			// check-in layout; a task, or discussion_only "1", uses the timeline layout. Views
			// absent from the chosen layout stay null in the holder, so the fill code checks each
			// optional field.
			if(model.task_id==null&&(model.discussion_only==null||model.discussion_only.equalsIgnoreCase("0"))){
				convertView = mInflater.inflate(R.layout.list_item_checkin, null);
				ViewHolder holder = new ViewHolder();
				holder.imgProfilePic=(ImageView)convertView.findViewById(R.id.img_profile_pic);
				holder.txtDate=(TextView)convertView.findViewById(R.id.txt_date);
				holder.txtName=(TextView)convertView.findViewById(R.id.txt_name);
				holder.txtSite=(TextView)convertView.findViewById(R.id.txt_site);
				holder.txtTime=(TextView)convertView.findViewById(R.id.txt_time);
				holder.txtTimeAMPM=(TextView)convertView.findViewById(R.id.txt_time_am_pm);
				convertView.setTag(holder);
			}
			else{
				convertView = mInflater.inflate(R.layout.list_item_timeline, null);
				ViewHolder holder = new ViewHolder();
				holder.imgProfilePic=(ImageView)convertView.findViewById(R.id.img_profile_pic);
				holder.txtDate=(TextView)convertView.findViewById(R.id.txt_date);
				holder.txtDescription=(TextView)convertView.findViewById(R.id.txt_description);
				holder.txtTitle=(TextView)convertView.findViewById(R.id.txt_title);
				holder.chkTask=(CheckBox)convertView.findViewById(R.id.chk_task);
				holder.txtSite=(TextView)convertView.findViewById(R.id.txt_site);
				holder.txtCommentCount=(TextView)convertView.findViewById(R.id.txt_comment_count);
				holder.container_pictures=(LinearLayout)convertView.findViewById(R.id.container_pictures);
				convertView.setTag(holder);
			}
			convertView.setOnClickListener(this);
			
			final ViewHolder holder=(ViewHolder)convertView.getTag();
			// Stored so onClick can look up the model and download callbacks can tell whether the
			// row still shows this position.
			holder.position=position;
			// The row and data fields that the callbacks below read back are the convertView and
			// model passed in here.
			BaseListItem item=new BaseListItem(position,convertView,model){
				public void showDataOnUIThread() throws Exception {
					TimelineModel model=(TimelineModel)data;
					// Fall back to the creator when no user is attached
					if(model.user==null&&model.created_by_user!=null){model.user=model.created_by_user;}
					
					ViewHolder holder=(ViewHolder)row.getTag();
					if(holder.txtTitle!=null){holder.txtTitle.setVisibility(View.GONE);}
					if(holder.txtDescription!=null){holder.txtDescription.setText(model.note);}
					if(isDashboard){
						if(holder.txtSite!=null){
							holder.txtSite.setVisibility(View.VISIBLE);
							// With no named location the label falls back to the id, so
							// location_id 12 shows "SITE #12".
							if(model.location!=null&&model.location.name!=null){
								holder.txtSite.setText(model.location.name);
							}
							else{holder.txtSite.setText("SITE #"+model.location_id);}
						}
						if(holder.txtCommentCount!=null){holder.txtCommentCount.setVisibility(View.INVISIBLE);}	
					}
					else{	
						if(holder.txtCommentCount!=null){
							// Pluralises the label: 1 gives "1 Comment", while 0 or 3 give "0
							// Comments" or "3 Comments".
							holder.txtCommentCount.setText(model.comment_count +(model.comment_count==1 ? " Comment" : " Comments"));
							holder.txtCommentCount.setVisibility(View.VISIBLE);
						}
						if(holder.txtSite!=null){holder.txtSite.setVisibility(View.INVISIBLE);}
					}
					
					String strDate=null;
					
					// Task rows replace the profile picture with a check box. Only an uncompleted
					// task gets a clickable box tagged with its model, which onClick needs in
					// order to complete it.
					if(model.task_id!=null){
						holder.chkTask.setVisibility(View.VISIBLE);
						holder.imgProfilePic.setVisibility(View.INVISIBLE);
						
						if(model.completed_by!=null){
							holder.chkTask.setChecked(true);
							holder.chkTask.setEnabled(false);
							holder.chkTask.setClickable(false);
						}
						else{
							holder.chkTask.setChecked(false);
							holder.chkTask.setEnabled(true);
							holder.chkTask.setClickable(true);
							holder.chkTask.setTag(model);
							holder.chkTask.setOnClickListener(CalendarEventListAdapter.this);
						}
						
						// Alert tasks use their creation date and are drawn with a red date on a
						// pink row; clean() later restores the white background and its default
						// colours.
						if(model.alert!=null&&model.alert.equalsIgnoreCase("1")){
							strDate=DateUtil.formatAlertListItem(model.creation_date);
							holder.txtDate.setTextColor(context.getResources().getColor(R.color.red));
							holder.txtDescription.setTextColor(context.getResources().getColor(R.color.gray));
							row.setBackgroundColor(context.getResources().getColor(R.color.pink));
						}
						else{
							// Non-alert tasks prefer the completion date over the creation date;
							// with neither set, strDate stays null.
							if(model.completed_date!=null){strDate=DateUtil.formatAlertListItem(model.completed_date);}
							else if(model.creation_date!=null){strDate=DateUtil.formatAlertListItem(model.creation_date);}
						}
						
						String strAssignedTo="";
						
						// Any failure while reading the assignee, such as a missing id or current
						// user, is printed and leaves strAssignedTo empty, giving text like
						// "<name> assigned to  on <date>".
						try{
							if(model.user_assigned!=null){
								if(model.user_assigned.user_id.equals(currentUser.user_id)){
									strAssignedTo="you";
								}
								else{
									strAssignedTo=model.user_assigned.getFullName();
								}
							}
						}catch(Exception e){e.printStackTrace();}
						holder.txtDate.setText(model.user.getFullName()+" assigned to "+strAssignedTo+" on "+strDate);
					}
					else{
						holder.imgProfilePic.setVisibility(View.VISIBLE);
						// Discussion posts take the first date present: creation_date, then date,
						// then date_check_in, with date using its own timeline format.
						if(model.discussion_only!=null&&model.discussion_only.equalsIgnoreCase("1")){
							holder.chkTask.setVisibility(View.INVISIBLE);			
									
							if(model.creation_date!=null){strDate=DateUtil.formatAlertListItem(model.creation_date);}
							else if(model.date!=null){strDate=DateUtil.formatTimelineListItem(model.date);}
							else if(model.date_check_in!=null){strDate=DateUtil.formatAlertListItem(model.date_check_in);}	
							holder.txtDate.setText(model.user.getFullName()+" posted on "+strDate);
						}
						else{
							// Remaining entries are check-ins and fill the check-in layout's name,
							// site and time views, the time split on a space as for events.
							holder.txtDate.setText(DateUtil.formatCheckinListItem(model.date_check_in));
							holder.txtName.setText(model.user.first_name+" "+model.user.last_name);
							if(model.location!=null){
								if(model.location.name!=null){holder.txtSite.setVisibility(View.VISIBLE);holder.txtSite.setText(model.location.name);}
							}
							else{holder.txtSite.setVisibility(View.VISIBLE);holder.txtSite.setText("Site#"+model.location_id);}
							String time=DateUtil.formatCheckinListItemTime(model.date_check_in);
							holder.txtTime.setText(time.split(" ")[0]);
							holder.txtTimeAMPM.setText(time.split(" ")[1]);
						}
					}
					
					// Only the timeline layout has a picture container, so check-in rows show no
					// pictures.
					if(holder.container_pictures!=null){showPictures(holder.container_pictures,model.pictures);}
				}
				
				// Starts one download per picture and appends each result as a 100 by 100 pixel
				// image with a 2 pixel right gap, as each download finishes. It adds to the
				// holder's container rather than the container argument; the caller passes that
				// same view.
				private void showPictures(final LinearLayout container,ArrayList<PictureModel> pictures){
					if(pictures!=null){
						final ViewHolder holder=(ViewHolder)row.getTag();
						for(final PictureModel model:pictures){
							String url=Api.BASE_URL_UPLOAD+model.filename;
							imageGrabber.downloadImage(context, url, new ImageDownloader.OnFinishListener(){
								@Override
								public void onFinish(final Bitmap bitmap) {
									handler.post(new Runnable(){
										public void run(){
											ImageView img=new ImageView(context);
											LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(100,100);
											params.rightMargin=2;
											img.setLayoutParams(params);
											img.setImageBitmap(bitmap);
											holder.container_pictures.addView(img);
											holder.container_pictures.invalidate();
										}
									});
								}
							});
						}
					}
				}
				// Fills a grid through a new PhotoGridAdapter whose picture clicks do nothing,
				// then refreshes it; a null list leaves the grid empty.
				private void showPictures(GridView grid,ArrayList<PictureModel> pictures){
					PhotoGridAdapter adapter=new PhotoGridAdapter(context,40,50){
						public void onPictureClick(PictureModel model) {}
					};
					grid.setAdapter(adapter);
					if(pictures!=null){
						for(PictureModel model:pictures){
							adapter.add(model);
						}
					}
					adapter.notifyDataSetChanged();
					grid.invalidate();
				}

				// Downloads the poster's profile picture for non-task rows that have a user; the
				// callback posts it only if the holder still carries this position.
				public void showData() throws Exception {
					TimelineModel model=(TimelineModel)data;
					if(model.user!=null&&model.task_id==null){
						String url=Api.BASE_URL_UPLOAD+model.user.profile_pic;
						imageGrabber.downloadImage(context, url, new ImageDownloader.OnFinishListener(){
							@Override
							public void onFinish(Bitmap bitmap) {
								ViewHolder holder=(ViewHolder)row.getTag();
								if(holder.position==position){handler.post(new ShowImage(holder.imgProfilePic,bitmap));}
							}							
						});
					}
				}

				// Resets the row to its empty look: avatar hidden with the default image, check
				// box hidden, texts blank, red description, gray date and white background.
				public void clean() throws Exception {
					ViewHolder holder=(ViewHolder)row.getTag();
					holder.imgProfilePic.setVisibility(View.INVISIBLE);
					holder.imgProfilePic.setImageResource(R.drawable.user_default);
					if(holder.chkTask!=null){holder.chkTask.setVisibility(View.INVISIBLE);}
					if(holder.txtSite!=null){holder.txtSite.setText("");}
					if(holder.txtDescription!=null){holder.txtDescription.setText("");holder.txtDescription.setTextColor(context.getResources().getColor(R.color.red));}
					if(holder.txtDate!=null){holder.txtDate.setText("");holder.txtDate.setTextColor(context.getResources().getColor(R.color.gray));}
					if(holder.txtTitle!=null){holder.txtTitle.setText("");}
					if(holder.txtCommentCount!=null){holder.txtCommentCount.setText("");}
					row.setBackgroundColor(context.getResources().getColor(R.color.white));
				}
				
			};
			// Queued under its position; filling and downloading happen in the item's callbacks,
			// not here in getView.
			loader.addThread(position, item);
			
		}
		// For models of neither type, the convertView passed in is returned unchanged.
		return convertView;
	}
	
	
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.chk_task){
			TimelineModel model=(TimelineModel)v.getTag();
			CheckBox chk=(CheckBox)v;
			// Acts only when the tap left the box checked and the task is not yet completed;
			// unchecking does nothing.
			if(chk.isChecked()&&model.completed_by==null){
				doCompleteTask(v,model);
			}
		}
		else if(v.getTag() instanceof EventModel){
			onItemClick((EventModel)v.getTag());
		}
		else{
			ViewHolder holder=(ViewHolder)v.getTag();
			onItemClick(models.get(holder.position));
		}
	}
	
	/**
	 * Receives an EventModel or the timeline model at the tapped row's position; does nothing
	 * unless overridden.
	 */
	protected void onItemClick(Object model){
		//To be overridden
	}
	
	/**
	 * Called with the tapped check box and its uncompleted task.
	 */
	public abstract void doCompleteTask(View v, final TimelineModel model);
	
	/**
	 * Shared by both timeline layouts, and fields a layout lacks stay null. position is the list
	 * index the row was last bound to.
	 */
	public class ViewHolder{
		public TextView txtDate,txtName,txtSite,txtTime,txtTimeAMPM,txtCommentCount,txtDescription,txtTitle;
		public ImageView imgProfilePic;
		public CheckBox chkTask;
		public LinearLayout container_pictures;
		public int position;
	}
}
