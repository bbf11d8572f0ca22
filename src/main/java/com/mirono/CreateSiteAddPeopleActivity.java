/*
 * Lets the user choose favourites to join the location passed in the intent. The current user's
 * favourites, minus themself, load into AddPeopleToSiteAdapter, and an A–Z index jumps the list to
 * a letter. The add button runs a background task that, for each row, may add that user to the
 * location and may create a private location for them. If there are no favourites, tapping the
 * empty view switches to the network screen. After a successful run, dismissing the dialog
 * switches to work sites.
 */
package com.mirono;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.mirono.adapter.AddPeopleToSiteAdapter;
import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.UserModel;
import com.mirono.base.BaseActivity;
import com.mirono.helper.Task;
import com.mirono.task.GetFavoritesTask;
import com.mirono.util.CALogger;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public class CreateSiteAddPeopleActivity extends BaseActivity{
	private AddPeopleToSiteAdapter adapter;
	/**
	 * Read from Session in onCreate. It is used to leave the user out of their own list and as the
	 * acting user in every API call.
	 */
	private UserModel currentUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_site_add_people);
		getButton(R.id.btnSettings).setVisibility(View.INVISIBLE);
		Button b = getButton(R.id.btnAddPeople);
		b.setVisibility(View.VISIBLE);
		b.setOnClickListener(this);
		
		
		Session session = new Session(getActivityContext());
		currentUser = session.getUser();
		
		// Target location for all adds and sub-location creations; it must be present in the
		// extras.
		locationModel = (LocationModel)getIntent().getExtras().get("location");
		showLocationName(locationModel);
		loadMembers();
		
	}
	private void setupAlphaIndex()
	{
		final String items[] = new String[]{"A", "B", "C", "D", "E", "F", "G",
				"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
				"V", "W", "X", "Y", "Z"};
		ListView lv = (ListView)findViewById(R.id.list_alpha_index);
		ArrayAdapter<String> indexAdapter = 
				new ArrayAdapter<String>(this, R.layout.list_item_alpha_index, items);
		lv.setAdapter(indexAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(adapter!=null)
				{
					String initial = items[position];
					// The adapter's lookup for the letter returns -1 when no entry matches, and
					// then the list is not moved.
					int pos = adapter.getPosition(initial);
					if(pos!=-1)
					{
						ListView list = getListView(R.id.list);
						list.setSelection(pos);
					}
				}
			}
			
		});
	}
	
	@Override
	public void onClick(View v) {
		
		super.onClick(v);
		if(v.getId()==R.id.btnAddPeople)
		{
			addPeople();
		}
		
	}
	
	
	private void loadMembers()
	{
		Session session = new Session(this);
		UserModel user = session.getUser();
		String user_id = user.user_id;
		
		// The adapter and its empty view are attached once; later loads only refill it.
		if(adapter==null)
		{
			adapter = new AddPeopleToSiteAdapter(this)
			{
				@Override
				public void onClickedUser(UserModel model) {
					showUserProfile(model, UserProfileActivity.REQUEST_CODE_ADD_FAVORITE);
				}
				
			};
			ListView list = getListView(R.id.list);
			list.setAdapter(adapter);
			View empty = findViewById(R.id.empty);
			list.setEmptyView(empty);
		}
		
		GetFavoritesTask task = new GetFavoritesTask(getActivityContext(), "Loading", "Please wait...", false)
		{
			
			
			@Override
			public void onRestricted(String message) {
				handleRestricted(message);
			}

			@Override
			public void onSuccess(final ArrayList<?> members) {
				View empty = findViewById(R.id.empty);
				// The alphabet index is only set up when there is at least one favourite.
				if(members.size()==0)
				{
					empty.setOnClickListener(new View.OnClickListener()
					{
						
						@Override
						public void onClick(View v) {
							switchToNetwork();
							CreateSiteAddPeopleActivity.this.finish(); 
						}
					});
				}else
				{
					setupAlphaIndex();
					// Clearing first keeps a reload from adding duplicate rows. The current user
					// is matched by user_id, ignoring case.
					adapter.clear();
					for(Object obj: members)
					{
						UserModel m = (UserModel)obj;
						//skip the current user
						if(!m.user_id.equalsIgnoreCase(currentUser.user_id))
							adapter.add(m);
					}
					adapter.sortByName();
					adapter.notifyDataSetChanged();
					
				}
				
			}
			
		};
		task.execute(user_id);
	}
	
	private void addPeople()
	{
		// Nothing runs when the adapter holds no rows.
		if(!adapter.isEmpty())
		{
			
			Task task = new Task(getActivityContext(), "Adding", "please wait...", false)
			{

				@Override
				protected Object backgroundTask(Object... params) {
					// Each call has its own catch, so one failed user does not stop the rest. The
					// last failure is returned after the loop and shows the error dialog.
					try
					{
						Api api = new Api();
						Exception failed = null;
						// Each row's two flags are independent, so one user can trigger both
						// calls, either one, or neither.
						for(int i = 0; i < adapter.getCount(); i++)
						{
							UserModel user = adapter.getItem(i);
							if(user.isAddToPrimarySite())
							{
								try
								{
									
									api.addMemberToLocation(user.user_id, locationModel.location_id, 
											currentUser.user_id);
									CALogger.getInstance(getApplicationContext())
									.print("added " + user.getFullName() + " to site " + locationModel.name);
								}catch(Exception ex)
								{
									ex.printStackTrace();
									failed = ex;
								}
							}
							if(user.isCreateSubSite())
							{
								try
								{
									api.createPrivateLocation(locationModel.location_id, 
											currentUser.user_id, 
											user.user_id); 
									CALogger.getInstance(getApplicationContext())
									.print("created sub-site " + locationModel.name + " for user " 
											+ user.getFullName());
								}catch(Exception ex)
								{
									ex.printStackTrace();
									failed = ex;
								}
							}
						}
						if(failed != null)
							return failed;
					}catch(Exception ex)
					{
						ex.printStackTrace();
						return ex; 
					}
					// With no failure the base result is returned. onPostExecute shows the success
					// dialog for any result that is not an Exception.
					return super.backgroundTask(params);
				}

				@Override
				protected void onPostExecute(Object result) {
					
					super.onPostExecute(result);
					// Only the last failure's message is shown, even if earlier calls also failed.
					// The success text appears even when no row was flagged.
					if(result!=null && result instanceof Exception)
					{
						Exception ex = (Exception)result;
						InfoDialog.getInstance(mContext, "Error", ex.getMessage(), "Close").show();
					}else
					{
						
						InfoDialog d = new InfoDialog(mContext, "SUCCESS", 
								"Added selected members successfully and created sub-sites for selected members successfully.", "Close")
						{
							@Override
							public void onDismiss() {
								switchToWorkSites();
								CreateSiteAddPeopleActivity.this.finish();
								
							}
						};
						d.show();
						d.setCanceledOnTouchOutside(false);
					}
				}
				
			};
			task.execute();
		}
	}
	
	
	
}
