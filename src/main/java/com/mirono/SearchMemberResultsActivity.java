/*
 * Shows a checkable list of users for one location: either the search results passed in the intent
 * or, when the network flag is set, the current user's favorites fetched in the background. Each
 * user is flagged as a team member when its id matches an entry in the passed team list. The add
 * button sends the checked members and the location id to a background task, and a success dialog
 * then leads to the team list for that location.
 */
package com.mirono;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.mirono.adapter.SearchMemberResultsAdapter;
import com.mirono.api.Session;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.UserModel;
import com.mirono.base.BaseActivity;
import com.mirono.task.AddMembersToLocationTask;
import com.mirono.task.GetFavoritesTask;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public class SearchMemberResultsActivity extends BaseActivity {

	private SearchMemberResultsAdapter adapter;
	/**
	 * Filled from the "users" extra, and stays empty when that extra is absent, so search mode
	 * then shows an empty list.
	 */
	private ArrayList<?> searchMembers=new ArrayList<Object>();
	 
	/**
	 * Filled from the "teamMembers" extra and may be null, which isTeamMember treats as having no
	 * matches.
	 */
	private ArrayList<?> teamMembers=new ArrayList<Object>(); 
	private boolean fromNetworkMembers=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_list_common);
		showMenuButton();
		getTextView(R.id.txt_header).setText(R.string.lbl_search_results);
		Button btnAddNew=(Button)findViewById(R.id.btnAddNew);
		btnAddNew.setText(R.string.lbl_add_member);
		btnAddNew.setOnClickListener(this);
		
		// Requires the intent to carry extras. The location read here is later used by
		// addMembersToSite and passed on to the team list.
		locationModel=(LocationModel)getIntent().getExtras().get("location");
		showLocationName(locationModel);
		
		
	}
	
	@Override
    protected void onStart() {
		super.onStart();
		// Read in onStart rather than onCreate, so the list is rebuilt each time the activity
		// becomes visible again, such as after returning from a user profile.
		teamMembers=(ArrayList<?>)getIntent().getExtras().get("teamMembers");
		if(getIntent().hasExtra("users"))
			searchMembers=(ArrayList<?>)getIntent().getExtras().get("users");
		
		if(getIntent().hasExtra("networkMembers"))
		{
			// Only a true value switches to network mode. A false or absent extra keeps the search
			// results.
			if((Boolean)getIntent().getExtras().get("networkMembers"))
			{
				getTextView(R.id.txt_header).setText(R.string.lbl_add_to_site_from_network);
				fromNetworkMembers=true;
			}
				
		}
		loadMemberList();
		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
		
		case R.id.btnAddNew:{
			if(null!=adapter){
				ArrayList<String> checkedMembers=adapter.getCheckedMembers();
				// Nothing is sent when no member is checked.
				if(checkedMembers.size()>0){
					addMembersToSite(checkedMembers);
				}
			}
			break;
		}
		
		default: {
			break;
		}
		}
	}	
	
	private void loadMemberList(){
    	Session session=new Session(this);
    	UserModel user=session.getUser();
    	String user_id=user.user_id;
    	// The adapter is created once and reused on later starts, and only its contents are
    	// replaced.
    	if(null==adapter){
    		adapter=new SearchMemberResultsAdapter(this) {
				
				@Override
				public void onClickedUser(UserModel userModel) {
					showUserProfile(userModel,UserProfileActivity.REQUEST_CODE_ADD_TO_SITE);
				}
			};
			ListView listView=getListView(R.id.list);
			listView.setAdapter(adapter);
		}
		
		if(fromNetworkMembers){
			GetFavoritesTask getFavoritesTask=new GetFavoritesTask(this, null, null,true) {
				
				@Override
				public void onRestricted(String message){
					handleRestricted(message);
				}
				
				@Override
				public void onSuccess(ArrayList<?> member) {
					
					// Clearing inside the success callback keeps the previous entries visible
					// until the fetch returns.
					adapter.clear();
					for(Object object:member){
						UserModel userModel=(UserModel)object;
						userModel.setTeamMember(isTeamMember(userModel));
						adapter.add(userModel);
						
					}
					adapter.notifyDataSetChanged();	
					
				}
			};
			getFavoritesTask.execute(user_id);
		}
		else{
			
			adapter.clear();
			for(Object object:searchMembers){
				UserModel userModel=(UserModel)object;
				userModel.setTeamMember(isTeamMember(userModel));
				adapter.add(userModel);
			}
			adapter.notifyDataSetChanged();	
			
		}
	}
	
	private boolean isTeamMember(UserModel userModel){
		boolean isTeamMember=false;
		if(null!=teamMembers){
			for(Object object:teamMembers){
				UserModel user=(UserModel)object;
				// Matching is by user_id only. For example, a result with id "7" is flagged when
				// any team entry has id "7".
				if(userModel.user_id.equals(user.user_id)){
					isTeamMember=true;
					break;
				}
			}
		}
		
		return isTeamMember;
	}
	
	private void addMembersToSite(final ArrayList<String> checkedMembers){
		
		final AddMembersToLocationTask addMembersToLocationTask=new AddMembersToLocationTask(this, "Add to Site", "please wait...", false){
			@Override
			public void onSuccess(String id) {
				
				// One checked member gives "Member added successfully.", and two or more give
				// "Members added successfully."
				InfoDialog dialog=new InfoDialog(SearchMemberResultsActivity.this, "Add to Site", (checkedMembers.size()==1?"Member":"Members")+" added successfully.", "OK") {
					
					@Override
					public void onDismiss() {
						// Dismissing opens the team list for the same location and finishes this
						// screen, so pressing back does not return here.
						Intent intent=new Intent(SearchMemberResultsActivity.this, TeamListActivity.class);
						intent.putExtra("location", locationModel);
						startActivity(intent);
						finish();
					}
				};
				dialog.show();
				dialog.setCanceledOnTouchOutside(false);
			}
			
			
		};
		addMembersToLocationTask.execute(locationModel.location_id,checkedMembers);
	}
	
}
