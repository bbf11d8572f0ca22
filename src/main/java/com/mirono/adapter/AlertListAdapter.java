/*
 * Shows timeline entries as alert rows with a title, a note, an assignment line, a comment count
 * and a task checkbox. The constructor reads the user from Session once, and each entry's assignee
 * is compared against that user. getView reuses rows through a ViewHolder and gives the loader a
 * BaseListItem whose showDataOnUIThread fills the row. onClick sends ticks on open tasks to the
 * subclass's doCompleteTask and sends other row taps to onItemClick.
 */
package com.mirono.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mirono.R;
import com.mirono.api.Session;
import com.mirono.api.model.TimelineModel;
import com.mirono.api.model.UserModel;
import com.mirono.helper.list.BaseListItem;
import com.mirono.helper.list.ListItemLoader;
import com.mirono.util.DateUtil;

import java.util.ArrayList;

public abstract class AlertListAdapter extends BaseAdapter implements View.OnClickListener 
{
	/**
	 * Entries in display order; filled only through add and emptied only by clear.
	 */
	private ArrayList<TimelineModel>	models			=	new ArrayList<TimelineModel>();
	private Context context;
	private UserModel currentUser;
	private ListItemLoader loader;
	
	public AlertListAdapter(Context context)
	{
		this.context	=	context;
		
		Session session	=	new Session(context);
		// Read once here and used for every row's "you" check.
		currentUser	=	session.getUser();
		
		loader		=	new ListItemLoader()
		{
			public void onFinished()
			{
				
			};
		};
	}
	
	/*
	 * Override methods of BaseAdapter
	 * */
	
	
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
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		LayoutInflater inflator	=	(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(convertView == null)
		{
			convertView	=	inflator.inflate(R.layout.list_item_alert, null);
			ViewHolder holder	=	new ViewHolder();
			
			holder.txtTitle			=	(TextView) convertView.findViewById(R.id.txt_title);
			holder.txtDate			=	(TextView) convertView.findViewById(R.id.txt_date);
			holder.txtDescription	=	(TextView) convertView.findViewById(R.id.txt_description);
			holder.txtCommentCount	=	(TextView) convertView.findViewById(R.id.txt_comment_count);
			holder.chkTask			=	(CheckBox) convertView.findViewById(R.id.chk_task);
			
			convertView.setTag(holder);
		}

		ViewHolder	holder	=	(ViewHolder) convertView.getTag();
		holder.position	=	position;
		
		convertView.setOnClickListener(this);
		
		TimelineModel model	=	models.get(position);
		
		BaseListItem	item	=	new BaseListItem(position,convertView,model)
		{
			
			@Override
			public void showDataOnUIThread() throws Exception
			{
				TimelineModel model	=	(TimelineModel) data;
				
				ViewHolder holder	=	(ViewHolder) row.getTag();
				
				holder.txtTitle.setVisibility(View.VISIBLE);
				holder.txtTitle.setText(model.getTitle());
				
				holder.txtDescription.setText(model.note);
				
				// The assignee text is "you" if the assignee's id equals the current user's, else
				// the assignee's name, else the first tagged user's name, else null. An exception
				// here is printed and leaves whatever value was set before it.
				String strAssignedTo	=	null;
				
				try {
					
					if(model.user_assigned != null)
					{
						if(model.user_assigned.user_id.equals(currentUser.user_id))
							strAssignedTo	=	"you";
						else
							strAssignedTo	=	model.user_assigned.getFullName();
					} 
					else if(model.users_tagged != null && model.users_tagged.size() > 0)
					{
						strAssignedTo	=	model.users_tagged.get(0).getFullName();
					}
						
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
				
				
				// Example: creator Ana with the current user as assignee gives "Ana assigned to
				// you on <date>". With no assignee and no tags, the middle part is empty.
				if(strAssignedTo == null)
					strAssignedTo	=	"";
				else
					strAssignedTo	=	"to " + strAssignedTo;
				
				holder.txtDate.setText(model.created_by_user.first_name + " assigned " + strAssignedTo + " on " + DateUtil.formatAlertListItem(model.creation_date));
				
				// The singular is used only for exactly one: 1 gives "1 Comment", while 0 and 3
				// give "0 Comments" and "3 Comments".
				holder.txtCommentCount.setText(model.comment_count + (model.comment_count.intValue() == 1 ? " Comment" : " Comments"));
				
				
				// A completed task shows a ticked, disabled checkbox that cannot be unticked. An
				// open task gets the model as the checkbox tag and this adapter as its listener,
				// which onClick relies on.
				if(model.completed_by != null)
				{
					holder.chkTask.setChecked(true);
					holder.chkTask.setEnabled(false);
					holder.chkTask.setClickable(false);
				}
				else
				{
					holder.chkTask.setChecked(false);
					holder.chkTask.setEnabled(true);
					holder.chkTask.setClickable(true);
					
					holder.chkTask.setTag(model);
					holder.chkTask.setOnClickListener(AlertListAdapter.this);
				}
			}
			
			@Override
			public void showData() throws Exception
			{
			}
			
			@Override
			public void clean() throws Exception 
			{
				ViewHolder holder	=	(ViewHolder) row.getTag();
				
				// Resets the checkbox so a recycled row starts unticked.
				holder.chkTask.setChecked(false);
			}
		};
		
		loader.addThread(position, item);
		
		return convertView;
	}
	
	/**
	 * Does nothing here; subclasses override it to react to row taps.
	 */
	public void onItemClick(TimelineModel model)
	{
		/*
		 * Sub class can override this
		 * */
	}
	
	
	public void clear()
	{
		models.clear();
	}
	
	public void add(TimelineModel m)
	{
		models.add(m);
	}
	
	private class ViewHolder
	{
		public TextView txtTitle;
		public TextView txtDate;
		public TextView txtDescription;
		public TextView txtCommentCount;
		public CheckBox	chkTask;
		
		public int position;
	}
	
	@Override
	public void onClick(View v)
	{
		// The checkbox and the row share this listener, so the view id tells them apart. A click
		// that leaves the box ticked on a task with no completed_by asks the subclass to complete
		// it; unticking does nothing.
		if(v.getId() == R.id.chk_task)
		{
			TimelineModel model	=	(TimelineModel) v.getTag();
			
			CheckBox chk	=	(CheckBox) v;
			
			if(chk.isChecked() && model.completed_by == null)
				doCompleteTask(v,model);
		}
		else
		{
			// A row tap uses the position that the last getView stored in the ViewHolder.
			ViewHolder holder	=	(ViewHolder) v.getTag();
			onItemClick(models.get(holder.position));
		}
	}
	
	public abstract void doCompleteTask(View view,TimelineModel obj);	
}
