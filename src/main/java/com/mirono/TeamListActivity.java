/*
 * Lists the team members assigned to one site location and offers ways to add more. onStart takes
 * the location either as a full model from the "location" extra or as a "location_id" extra, which
 * is fetched first. Both paths set the shared locationModel, show its name and load the members
 * into a single reused adapter. The loaded members are kept in teamMembers and passed, with the
 * location, to the network search, app search and invite screens. A panel of add options is shown
 * by the add button and hidden by every choice, and a letter index appears once the list is
 * non-empty.
 */
package com.mirono;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.mirono.adapter.UserListAdapter;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.UserModel;
import com.mirono.base.BaseActivity;
import com.mirono.task.GetLocationTask;
import com.mirono.task.GetMembersByLocationTask;
import com.mirono.tutorial.TutorialCache;

import java.util.ArrayList;

public class TeamListActivity extends BaseActivity {
	
	private UserListAdapter adapter;
	/**
	 * Starts empty, so a screen opened before members load receives an empty list.
	 */
	private ArrayList<?> teamMembers=new ArrayList<Object>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_common);
		showMenuButton();
		
		// The tutorial button is shown and wired only while no tutorial text is held yet; the
		// listener fills it in once it arrives.
		if(tutorialText==null){
			getButton(R.id.btnTutorial).setVisibility(View.VISIBLE);
			getButton(R.id.btnTutorial).setOnClickListener(this);
			tutorialText=TutorialCache.getTutorial(getApplicationContext(), "Worksite Team", new TutorialCache.OnReceivedTutorialListener() {
				@Override
				public void onReceive(String text) {
					tutorialText=text;
				}
			});
		}
		
		// Must run before the Facebook invite button can use the facebook object in onClick.
		initFBForInvite(savedInstanceState);
		getTextView(R.id.txt_header).setText(getString(R.string.lbl_team));
		
		Button addNew=(Button) findViewById(R.id.btnAddNew);
		addNew.setOnClickListener(this);
		
		Button chooseFromNetwork=(Button) findViewById(R.id.btnChooseFromNetwork);
		chooseFromNetwork.setOnClickListener(this);
		
		Button searchMiroNo=(Button) findViewById(R.id.btnSearchContractoraid);
		searchMiroNo.setOnClickListener(this);
		
		Button inviteNewMem=(Button) findViewById(R.id.btnInviteNewMembers);
		inviteNewMem.setOnClickListener(this);
		
		Button inviteFromFB=(Button) findViewById(R.id.btnInviteFromFB);
		inviteFromFB.setOnClickListener(this);
		
		Button nevermind=(Button) findViewById(R.id.btnNevermind);
		nevermind.setOnClickListener(this);
		
	}
	private void loadLocation(String location_id){
		GetLocationTask task = new GetLocationTask(this,"Loading","please wait...",true){
			@Override
			public void onSuccess(LocationModel result) {
				// Stores the fetched model in the intent, so the next onStart takes the "location"
				// branch and skips this fetch.
				getIntent().putExtra("location", result);
				locationModel=result;
				showLocationName(locationModel);
				loadTeamMembers(locationModel.location_id);
			}
		};
		task.execute(location_id);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// A full model is preferred over an id; with neither extra nothing loads.
		if(getIntent().hasExtra("location")){
			locationModel=(LocationModel) getIntent().getExtras().get("location");
			showLocationName(locationModel);
			loadTeamMembers(locationModel.location_id);
		}else if(getIntent().hasExtra("location_id")){
			String location_id=getIntent().getStringExtra("location_id");
			loadLocation(location_id);
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId()==R.id.btnAddNew){
			// Only reveals the option panel; each choice below hides it again.
			findViewById(R.id.add_team_option).setVisibility(View.VISIBLE);
		}else if(v.getId()==R.id.btnChooseFromNetwork){
			Intent intent=new Intent(this,SearchMemberResultsActivity.class);
			intent.putExtra("location", locationModel);
			intent.putExtra("teamMembers", teamMembers);
			// Marks this search as limited to the user's network, unlike the Miro No search branch
			// below.
			intent.putExtra("networkMembers", true);
			startActivity(intent);
			findViewById(R.id.add_team_option).setVisibility(View.GONE);
		}else if(v.getId()==R.id.btnSearchContractoraid){
			Intent intent=new Intent(this,SearchMiroNoActivity.class);
			intent.putExtra("location", locationModel);
			intent.putExtra("teamMembers", teamMembers);
			startActivity(intent);
			findViewById(R.id.add_team_option).setVisibility(View.GONE);
		}else if(v.getId()==R.id.btnInviteNewMembers){
			findViewById(R.id.add_team_option).setVisibility(View.GONE);
			Intent intent=new Intent(this,InviteMemberActivity.class);
			intent.putExtra("location", locationModel);
			intent.putExtra("teamMembers", teamMembers);
			startActivity(intent);
		}else if(v.getId()==R.id.btnInviteFromFB){
			findViewById(R.id.add_team_option).setVisibility(View.GONE);
			facebook.getUserInfo(getActivityContext());
		}else if(v.getId()==R.id.btnNevermind){
			findViewById(R.id.add_team_option).setVisibility(View.GONE);
		}
	}
	
	private void loadTeamMembers(String location_id){
		// The adapter and list binding are made once; later loads only replace its rows.
		if(adapter==null){
			adapter=new UserListAdapter(this){
				@Override
				public void onClickedUser(UserModel model) {
					TeamListActivity.this.showUserProfile(model,UserProfileActivity.REQUEST_CODE_VIEW);
				}
				
				@Override
				public void addMemberToLocation(UserModel model) {
				}
				
				@Override
				public void addAsFavoriteMember(UserModel model) {
				}
			};
			ListView list=getListView(R.id.list);
			list.setAdapter(adapter);
		}
		
		GetMembersByLocationTask task=new GetMembersByLocationTask(this, null, null, true){
			@Override
			public void onSuccess(ArrayList<?> team) {
				// Kept so the add screens know who is already on the team.
				teamMembers=team;
				adapter.clear();
				// An empty team clears the rows and shows the empty message, and the letter index
				// is not set up.
				if(team.size()==0){
					adapter.notifyDataSetChanged();
					showEmptyDataMsg(TeamListActivity.this);
				}else{
					for(Object obj:team){
						UserModel m=(UserModel) obj;
						adapter.add(m);
					}
					adapter.notifyDataSetChanged();
					// Built only when members exist, so an empty site never shows the index.
					setupAlphaIndex();
				}
			}
		};
		task.execute(location_id);
	}
	
	private void setupAlphaIndex(){
		// Fixed A to Z labels; the tapped position maps straight to a letter, e.g. position 2
		// gives "C".
		final String[] items={"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
		ListView lv=(ListView) findViewById(R.id.list_alpha_index);
		lv.setVisibility(View.VISIBLE);
		ArrayAdapter<String> indexAdapter=new ArrayAdapter<String>(this,R.layout.list_item_alpha_index,items);
		lv.setAdapter(indexAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(adapter!=null){
					String initial=items[position];
					// A result of -1 means the adapter has no row for that letter, and the list
					// stays where it is.
					int pos=adapter.getPosition(initial);
					if(pos!=-1){
						ListView list=getListView(R.id.list);
						list.setSelection(pos);
					}
				}
				
			}
		});
	}
}
