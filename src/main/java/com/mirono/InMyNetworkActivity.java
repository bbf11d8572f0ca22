/*
 * Shows the signed-in user's network as a sorted list with a letter index, or search results once
 * a search string is entered, above a strip of suggested members whose downloaded pictures become
 * the tile backgrounds. onStart reads the "addToSite" extra before calling loadMembers, so the
 * adapter built there gets the right mode. In that mode the search and suggestion panels are
 * hidden and adding a member to a private location takes that member out of the list. Those
 * members are kept in addedToSite so that later favorite reloads leave them out. The plus button
 * opens an invite panel, and the back key goes to the dashboard.
 */
package com.mirono;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirono.adapter.UserListAdapter;
import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.UserModel;
import com.mirono.base.BaseActivity;
import com.mirono.helper.image.ImageDownloader;
import com.mirono.helper.image.ShowImage;
import com.mirono.task.CreateFavoriteTask;
import com.mirono.task.CreatePrivateLocationTask;
import com.mirono.task.GetFavoritesTask;
import com.mirono.task.GetMemberSuggestionsTask;
import com.mirono.task.SearchUsersTask;
import com.mirono.tutorial.TutorialCache;
import com.mirono.util.CALogger;
import com.mirono.util.KeyboardUtil;
import com.hs.view.ConfirmationDialog;
import com.hs.view.InfoDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class InMyNetworkActivity extends BaseActivity {
    /**
     * Created once, on the first loadMembers call, and reused after that; the letter index checks
     * it for null because the index can be tapped before any load has finished.
     */
    private UserListAdapter adapter;
    private boolean addToSite = false;
    /**
     * Holds members already added to the private site; favorites whose user_id matches one of
     * these, ignoring case, are skipped on each reload.
     */
    private ArrayList<UserModel> addedToSite = new ArrayList<UserModel>();
    /**
     * Built while the activity is created, so its runnables run on the UI thread; download
     * callbacks use it to touch views.
     */
    private Handler handler = new Handler();
    /**
     * Null or blank means loadMembers shows favorites; any other text runs a user search.
     */
    private String searchString = null;
    private ImageDownloader imageGrabber = new ImageDownloader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_my_network2);
        getButton(R.id.btnTutorial).setOnClickListener(this);
        getButton(R.id.btnSettings).setVisibility(View.GONE);

        getTextView(R.id.edit_search).setHint(R.string.hint_browse_people);

        initFBForInvite(savedInstanceState);

        Button plus = getButton(R.id.btnPlusIcon);
        plus.setVisibility(View.VISIBLE);
        plus.setOnClickListener(this);

        // The value returned by getTutorial is stored now, and the listener replaces it when
        // tutorial text arrives later.
        if (tutorialText == null) {
            getButton(R.id.btnTutorial).setVisibility(View.VISIBLE);
            getButton(R.id.btnTutorial).setOnClickListener(
                    this);
            tutorialText = TutorialCache.getTutorial(getApplicationContext(),
                    "team", new TutorialCache.OnReceivedTutorialListener() {
                        @Override
                        public void onReceive(String text) {
                            tutorialText = text;
                        }
                    });

        }

        final EditText search = (EditText) findViewById(R.id.edit_search);
        search.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts only to the key-up of Enter, so one press starts one search. Returning
                // false lets the EditText still handle the key. Blank text sends loadMembers back
                // to the favorites list.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)
                        && (event.getAction() == KeyEvent.ACTION_UP)) {
                    searchString = search.getText().toString();
                    loadMembers();
                    KeyboardUtil.hideSoftKeyboard(getActivityContext(), search);
                }

                return false;
            }
        });


    }

    private void setupAlphaIndex() {
        // Each tap jumps the list to the first row the adapter finds for that letter. If
        // getPosition returns -1, as when no name starts with "Q", the tap does nothing.
        final String[] items = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
        ListView lv = (ListView) findViewById(R.id.list_alpha_index);
        ArrayAdapter<String> indexAdapter = new ArrayAdapter<String>(this, R.layout.list_item_alpha_index, items);
        lv.setAdapter(indexAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter != null) {
                    String initial = items[position];
                    int pos = adapter.getPosition(initial);
                    if (pos != -1) {
                        ListView list = getListView(R.id.list);
                        list.setSelection(pos);
                    }
                }

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible, so the mode is read again and
        // members and suggestions are reloaded on every return.
        addToSite = getIntent().getBooleanExtra("addToSite", false);
        if (addToSite) {
            // Sets the inherited locationModel, which addMemberToLocation and the invite button
            // both read.
            locationModel = (LocationModel) getIntent().getExtras()
                    .get("location");
            getButton(R.id.btnTutorial).setVisibility(View.GONE);
            getButton(R.id.btnBack).setVisibility(View.VISIBLE);

            findViewById(R.id.lbl_people_you_may_know).setVisibility(View.GONE);
            findViewById(R.id.first_panel).setVisibility(View.GONE);
            findViewById(R.id.panel_search).setVisibility(View.GONE);
        }
        loadMembers();
        loadSuggestions();

    }


    private void loadSuggestions() {


        GetMemberSuggestionsTask task = new GetMemberSuggestionsTask(this, null, null,
                true) {
            @Override
            public void onSuccess(ArrayList<?> members) {
                if (members != null) {
                    // The strip is emptied before the new tiles are added, so a reload in onStart
                    // does not stack a second copy of the suggestions.
                    final LinearLayout container = (LinearLayout) findViewById(R.id.view_image_slider);
                    container.removeAllViews();
                    container.invalidate();
                    for (Object data : members) {
                        final UserModel user = (UserModel) data;
                        final String url = Api.BASE_URL_UPLOAD
                                + user.profile_pic;

                        // Each tile is built only once its picture has been downloaded, and is
                        // then handed to the handler so it is attached on the UI thread.
                        imageGrabber.downloadImage(getActivityContext(), url,
                                new ImageDownloader.OnFinishListener() {

                                    @Override
                                    public void onFinish(final Bitmap bitmap) {
                                        try {
                                            // Inflated with no parent, so the view has no layout
                                            // params until addView gives it default LinearLayout
                                            // params. That is why the cast and the margin change
                                            // happen after addView.
                                            final View view = getLayoutInflater().inflate(R.layout.grid_item_people_you_may_know, null);
                                            final TextView name = (TextView) view.findViewById(R.id.txt_name);

                                            handler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    container.addView(view);
                                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                                                    // A margin of 1 pixel leaves a thin gap between
                                                    // neighbouring tiles.
                                                    params.rightMargin = 1;
                                                    view.setLayoutParams(params);
                                                    name.setText(user.getFullName());
                                                    view.setBackgroundDrawable(new BitmapDrawable(bitmap));
                                                    // The user is kept on the view, and the click
                                                    // listener reads it back from the tag.
                                                    view.setTag(user);
                                                    container.invalidate();
                                                    view.setOnClickListener(new View.OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            try {
                                                                UserModel user = (UserModel) v.getTag();
                                                                showUserProfile(user, UserProfileActivity.REQUEST_CODE_ADD_FAVORITE);
                                                            } catch (Exception ex) {
                                                                ex.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                }

                                            });
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                    }
                                });
                    }
                }
            }
        };
        task.execute();

    }

    @Override
    public void onClick(View v) {
        // The plus button only shows the panel, with two of its options hidden, and then wires the
        // panel's three buttons; it never reaches super.onClick.
        if (v.getId() == R.id.btnPlusIcon) {
            findViewById(R.id.add_team_option).setVisibility(View.VISIBLE);
            findViewById(R.id.btnChooseFromNetwork).setVisibility(View.GONE);
            findViewById(R.id.btnSearchContractoraid).setVisibility(View.GONE);
            getButton(R.id.btnInviteNewMembers).setOnClickListener(this);
            getButton(R.id.btnInviteFromFB).setOnClickListener(this);
            getButton(R.id.btnNevermind).setOnClickListener(this);
        } else {
            if (v.getId() == R.id.btnInviteNewMembers) {
                findViewById(R.id.add_team_option).setVisibility(View.GONE);
                Intent intent = new Intent(this, InviteMemberActivity.class);
                intent.putExtra("location", locationModel);
                startActivity(intent);
            } else if (v.getId() == R.id.btnInviteFromFB) {
                findViewById(R.id.add_team_option).setVisibility(View.GONE);
                facebook.getUserInfo(getActivityContext());
            } else if (v.getId() == R.id.btnNevermind) {
                findViewById(R.id.add_team_option).setVisibility(View.GONE);
            }
            // Panel buttons close the panel first. Every id other than the plus button then also
            // goes to the base class handler.
            super.onClick(v);
        }
    }


    private void loadMembers() {
        // The session user's id is captured in a final local so the favorites task can be run with
        // it.
        Session session = new Session(this);
        UserModel user = session.getUser();
        final String user_id = user.user_id;

        if (adapter == null) {
            adapter = new UserListAdapter(this) {

                @Override
                public void addAsFavoriteMember(UserModel user) {
                    createFavorite(user);
                }

                @Override
                public void onClickedUser(UserModel user) {
                    showUserProfile(user, UserProfileActivity.REQUEST_CODE_ADD_FAVORITE);
                }

                @Override
                public void addMemberToLocation(UserModel model) {
                    // Only private locations are handled; for any other location this callback
                    // does nothing.
                    if (locationModel.isPrivate()) {

                        CreatePrivateLocationTask task = new CreatePrivateLocationTask(
                                getActivityContext(), "Add Member", "please wait...",
                                false) {
                            public void onSuccess(String location_id) {
                                // On success, each row whose user_id matches the added member,
                                // ignoring case, is moved from the list into addedToSite.
                                for (int i = 0; i < adapter.getCount(); i++) {
                                    if (adapter.getItem(i).user_id
                                            .equalsIgnoreCase(model.user_id)) {
                                        UserModel removed = adapter.remove(i);
                                        addedToSite.add(removed);
                                        adapter.notifyDataSetChanged();
                                    }

                                }

                                InfoDialog d = InfoDialog.getInstance(getActivityContext(),
                                        "SUCCESS", "Member added to private site", "OK");
                                d.show();
                            }
                        };
                        task.execute(locationModel.location_id, model.user_id);

                    }
                }

            };

            // addToSite is already set by onStart at this point, and it is applied only when the
            // adapter is created.
            adapter.setAddToSite(addToSite);

            ListView list = getListView(R.id.list);
            list.setAdapter(adapter);
        }

        // Chooses the data source. If the text is null or only spaces, for example "  ", favorites
        // are loaded; otherwise the search task runs.
        if (searchString == null || searchString.trim().length() == 0) {
            adapter.setSearchFlag(false);
            GetFavoritesTask task = new GetFavoritesTask(getActivityContext(),
                    "Loading", "Please wait...", false) {

                @Override
                public void onRestricted(String message) {
                    handleRestricted(message);
                }

                public void onSuccess(ArrayList<?> members) {
                    if (members.size() == 0) {
                        ListView list = getListView(R.id.list);
                        TextView empty = (TextView) findViewById(R.id.empty);
                        // The empty view is only attached when no favorites came back, so the
                        // "empty network" text shows instead of a blank list.
                        list.setEmptyView(empty);
                        empty.setText(getString(R.string.text_empty_network));
                    }
                    setupAlphaIndex();
                    // The adapter receives the full favorites list before its rows are cleared and
                    // refilled without the members already added to the site. For example,
                    // favorites A, B and C with B already added gives rows A and C.
                    adapter.setFavoriteMembersArray(members);

                    adapter.clear();

                    for (Object data : members) {
                        UserModel user = (UserModel) data;

                        boolean isAddedToSite = false;
                        for (UserModel x : addedToSite) {
                            if (user.user_id.equalsIgnoreCase(x.user_id)) {
                                isAddedToSite = true;
                                break;
                            }
                        }

                        if (!isAddedToSite) {
                            adapter.add(user);
                        }

                    }

                    adapter.sortByName();
                    adapter.notifyDataSetChanged();
                }

            };
            task.execute(user_id);

        } else {
            adapter.setSearchFlag(true);
            // Refreshes the list right away so rows are drawn in search mode before the results
            // arrive.
            adapter.notifyDataSetChanged();

            SearchUsersTask task = new SearchUsersTask(getActivityContext(),
                    "Searching", "Please wait...", true) {

                @Override
                public void onSuccess(ArrayList<?> members) {
                    // replace the favorite members set
                    setupAlphaIndex();
                    adapter.clear();
                    for (Object data : members) {
                        UserModel m = (UserModel) data;
                        adapter.add(m);
                    }

                    adapter.sortByName();
                    adapter.notifyDataSetChanged();
                    ListView list = getListView(R.id.list);
                    TextView empty = (TextView) findViewById(R.id.empty);
                    list.setEmptyView(empty);
                    empty.setText(getString(R.string.lbl_no_results));
                }
            };
            // Sent as a query fragment, URL-encoded. For example, "bob lee" becomes "&search=bob+lee".
            String searchQuery = "&search=";
            try {
                // UTF-8 is always supported, so the catch is not expected to run; if it did, the
                // query would be just "&search=".
                searchQuery += URLEncoder.encode(searchString, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            task.execute(searchQuery);

        }
    }

    private void loadProfileImg(UserModel user) {
        // The picture is requested only when the user has an id and a non-empty profile_pic path,
        // which is appended to the upload base URL.
        if (!(user.user_id == null)
                && (user.profile_pic != null && !user.profile_pic.isEmpty())) {
            CALogger.getInstance(this.getApplicationContext()).print(
                    "profile pic" + user.profile_pic);
            String url = Api.BASE_URL_UPLOAD
                    + user.profile_pic;
            imageGrabber.downloadImage(getActivityContext(), url,
                    new ImageDownloader.OnFinishListener() {
                        @Override
                        public void onFinish(Bitmap bitmap) {
                            ImageView profileImg = (ImageView) findViewById(R.id.img_profile_pic);
                            // The download callback hands the bitmap to the handler so the
                            // ImageView is updated on the UI thread.
                            handler.post(new ShowImage(profileImg, bitmap));
                        }
                    });

        }
    }

    @Override
    public void createFavorite(final UserModel user) {
        String username = user.first_name + " " + user.last_name;
        // Nothing is sent until the user confirms; Cancel only closes the dialog.
        ConfirmationDialog d = new ConfirmationDialog(getActivityContext(),
                "Add To Your Network", "You are adding " + username
                + " to your network", "Confirm", "Cancel") {
            @Override
            protected void onAccept() {
                super.onAccept();

                CreateFavoriteTask t = new CreateFavoriteTask(getActivityContext(),
                        "Add To Your Network", "please wait...", true) {

                    @Override
                    public void onSuccess(String id) {
                        CALogger.getInstance(getApplicationContext()).print(
                                "in loadMembers");
                        // The adapter list changes only after the server call succeeds, and the
                        // refresh then shows the new favorite.
                        adapter.addUserToFavoriteList(user);

                        adapter.notifyDataSetChanged();
                    }
                };
                t.execute(user.user_id);

            }

            @Override
            protected void onReject() {
                super.onReject();
            }

        };
        d.show();
        // Set after show(), so a tap outside the dialog does not close it; the user must pick
        // Confirm or Cancel.
        d.setCanceledOnTouchOutside(false);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CALogger.getInstance(getApplicationContext()).print(
                    "back key pressed");
            onBackPressed();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled on key down as well as on key up, and both paths call onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CALogger.getInstance(getApplicationContext()).print(
                    "back key pressed");
            onBackPressed();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the default back behaviour is replaced by the move to the
        // dashboard.
        switchToDashboard();
    }

}
