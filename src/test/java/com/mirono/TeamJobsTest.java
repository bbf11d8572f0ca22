/*
 * Exercises the team and network screens end to end against the ApiServer. It covers a site's team
 * list and letter index, and adding people from the network, the directory search and profiles. It
 * also covers invites by email, phone contacts and Facebook, and the messages for empty selections
 * and failed calls. Each test creates members on the server, logs in, builds activities with
 * Robolectric, follows the intents they start, and checks the result through Api calls. Server
 * data can arrive after setup returns, so list checks go through row or waitFor. Invites are
 * proved by letting the invited email or Facebook id join afterwards, then finding the newcomer on
 * the site or in the owner's favorites.
 */
package com.mirono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.mirono.api.Api;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.UserModel;

import server.ApiServer;

public class TeamJobsTest extends AppTest {

	/** The phone's contacts: Dan with two addresses, Eve with one, no phone numbers. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// With no projection the cursor still has an _id column. Otherwise each added row must
			// have exactly as many values as the projection has columns, so contact queries must
			// ask for three columns and email queries for two.
			MatrixCursor c = new MatrixCursor(projection == null ? new String[] { "_id" } : projection);
			// Contact rows are id, display name and a zero; the two contacts give the three email
			// rows below.
			if (uri.getPath().equals("/contacts")) {
				c.addRow(new Object[] { 1, "Dan Ray", 0 });
				c.addRow(new Object[] { 2, "Eve Sun", 0 });
			} else if (uri.getPath().equals("/data/emails") && args[0].equals("1")) {
				c.addRow(new Object[] { 11, "dan.home@example.org" });
				c.addRow(new Object[] { 12, "dan.work@example.org" });
			} else if (uri.getPath().equals("/data/emails")) {
				c.addRow(new Object[] { 21, "eve.home@example.org" });
			}
			// Any other path gets an empty cursor with the requested columns.
			return c;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded. Nothing is ever written here, so
			// insert, update and delete report no change.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// Takes the activity through create, start and resume with the intent, usually the one the
		// previous screen just started.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The shown row of the list at the position, once the list holds it. */
	private static View row(final ListView list, final int position) throws Exception {
		// Measures and lays out the list on every poll, because a ListView only makes child views
		// during layout. Only rows that fit in 2000 pixels can ever appear. The position counts
		// visible children, which match adapter positions only while the list is at its top.
		waitFor(() -> {
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 2000);
			return list.getChildCount() > position;
		});
		return list.getChildAt(position);
	}

	/** Picks the item of the choice dialog shown last. */
	private static void choose(String item) {
		// Clicks every item whose toString equals the text, in the latest AlertDialog; a text with
		// no match clicks nothing.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < d.getListView().getCount(); i++)
			if (item.equals(d.getListView().getItemAtPosition(i).toString()))
				shadowOf(d).clickOnItem(i);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** A new member with this email, who takes up what was waiting for him. */
	private static UserModel join(String email, String fbid) throws Exception {
		// The email and fbid are what the tests vary. The checks after each join show the server
		// links a new member to invites sent to that email or Facebook id.
		UserModel u = new UserModel();
		u.first_name = "New";
		u.last_name = "Member";
		u.email = email;
		u.fbid = fbid;
		u.password = "secret12";
		return new Api().createMember(u);
	}

	private static boolean contains(ArrayList<?> users, UserModel user) {
		// Compares by user_id, since Api calls return fresh objects; each element is assumed to be
		// a UserModel.
		for (Object u : users)
			if (((UserModel) u).user_id.equals(user.user_id))
				return true;
		return false;
	}

	private static String name(View row) {
		return text(row, R.id.txt_name);
	}

	/** Runs the steps while the server cannot be reached; it then starts again on its port, with an empty store. */
	private static void offline(Callable<?> steps) throws Exception {
		// The port is read from Api.URL_HOST before stopping, so the server comes back at the
		// address the app calls. The finally block restarts it even when a step throws.
		int port = new URL(Api.URL_HOST).getPort();
		ApiServer.stop();
		try {
			steps.call();
		} finally {
			ApiServer.start(port);
		}
	}

	@Test
	public void siteTeamListsMembersWithAnIndexAndOpensProfiles() throws Exception {
		UserModel owner = member("Olga", "secret12");
		UserModel zoe = member("Zoe", "secret12");
		UserModel ann = member("Ann", "secret12");
		logIn(owner, "secret12");
		// The site starts with the owner, Ann and Zoe, all surnamed Lee by the member helper.
		LocationModel site = site(owner, "Depot", ann, zoe);

		SiteDetailsActivity details = start(SiteDetailsActivity.class, new Intent().putExtra("location", site));
		click(details, R.id.btnMenu);
		click(details, R.id.btnMenuTeam);
		TeamListActivity team = start(TeamListActivity.class, started());
		ListView list = (ListView) team.findViewById(R.id.list);
		// The owner fills row 0, ahead of Ann at 1 and Zoe at 2.
		assertEquals("Zoe Lee", name(row(list, 2)));
		assertEquals("Olga Lee", name(row(list, 0)));
		ListView index = (ListView) team.findViewById(R.id.list_alpha_index);
		assertEquals(View.VISIBLE, index.getVisibility());
		// Index entry 25 moves the selection to position 2, Zoe, the name with the latest initial.
		shadowOf(index).performItemClick(25);
		assertEquals(2, list.getSelectedItemPosition());

		// Row 1 is Ann, so the profile that opens must carry her id.
		row(list, 1).performClick();
		Intent profile = started();
		assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(ann.user_id, profile.getStringExtra("user_id"));
		assertEquals(3, profile.getIntExtra("requestCode", 0));
	}

	@Test
	public void membersOfMyNetworkAreAddedToTheSite() throws Exception {
		UserModel owner = member("Opal", "secret12");
		UserModel ann = member("Ann", "secret12");
		UserModel cy = member("Cy", "secret12");
		logIn(owner, "secret12");
		subscribe();
		Api api = new Api();
		// Ann and Cy become the owner's network, but only Ann is already on the site.
		api.createFavorite(owner.user_id, ann.user_id);
		api.createFavorite(owner.user_id, cy.user_id);
		LocationModel site = site(owner, "Depot", ann);

		TeamListActivity team = start(TeamListActivity.class, new Intent().putExtra("location", site));
		// Waits until both team rows, owner and Ann, exist before opening the add menu.
		row((ListView) team.findViewById(R.id.list), 1);
		click(team, R.id.btnAddNew);
		click(team, R.id.btnChooseFromNetwork);
		ActivityController<SearchMemberResultsActivity> shown = Robolectric.buildActivity(SearchMemberResultsActivity.class, started()).setup();
		SearchMemberResultsActivity results = shown.get();
		final ListView list = (ListView) results.findViewById(R.id.list);
		final View annRow = row(list, 0);
		assertEquals("Ann Lee", name(annRow));
		// Ann is on the site already, so her tick box ends up hidden; Cy's stays visible.
		waitFor(() -> annRow.findViewById(R.id.chk_task).getVisibility() == View.INVISIBLE);
		View cyRow = row(list, 1);
		assertEquals(View.VISIBLE, cyRow.findViewById(R.id.chk_task).getVisibility());
		cyRow.findViewById(R.id.chk_task).performClick();
		// back from a profile the network is fetched again and Cy shows unticked; tick, untick and tick him
		shown.pause().stop().restart().start().resume();
		waitFor(() -> !((CheckBox) row(list, 1).findViewById(R.id.chk_task)).isChecked());
		// Three clicks leave Cy ticked. The final count of three shows unticking and ticking again
		// does not add him twice.
		for (int i = 0; i < 3; i++)
			row(list, 1).findViewById(R.id.chk_task).performClick();
		click(results, R.id.btnAddNew);

		press(dialog("Member added successfully."), AlertDialog.BUTTON_POSITIVE);
		TeamListActivity after = start(TeamListActivity.class, started());
		// Cy follows the owner and Ann in the refreshed team, and the server holds exactly three
		// members.
		assertEquals("Cy Lee", name(row((ListView) after.findViewById(R.id.list), 2)));
		assertEquals(3, api.getMembersByLocation(site.location_id).size());
	}

	@Test
	public void directorySearchFindsPeopleAndTheProfileAddsThemToTheSite() throws Exception {
		UserModel owner = member("Olaf", "secret12");
		UserModel quinn = member("Quinn", "secret12");
		quinn.zip = "90210";
		Api api = new Api();
		api.updateMember(quinn);
		api.addUserSkill(quinn.user_id, "3");
		logIn(owner, "secret12");
		LocationModel site = site(owner, "Depot");

		TeamListActivity team = start(TeamListActivity.class, new Intent().putExtra("location", site));
		row((ListView) team.findViewById(R.id.list), 0);
		click(team, R.id.btnAddNew);
		click(team, R.id.btnSearchContractoraid);
		final SearchMiroNoActivity search = start(SearchMiroNoActivity.class, started());
		click(search, R.id.btnShowResults);
		// A search with every field empty is refused with a prompt.
		press(dialog("Please enter name or zip or select skill or radius"), AlertDialog.BUTTON_POSITIVE);
		type(search, R.id.edit_name, "quinn");
		// A matching name with the wrong zip finds nobody, so the name alone does not decide the
		// result.
		type(search, R.id.edit_zip_code, "10001");
		click(search, R.id.btnShowResults);
		press(dialog("No results found!"), AlertDialog.BUTTON_POSITIVE);

		type(search, R.id.edit_zip_code, "90210");
		// The skill choices may not be loaded at first, so the field is tapped until a dialog with
		// a list is showing.
		waitFor(() -> {
			click(search, R.id.edit_skills);
			AlertDialog skills = ShadowAlertDialog.getLatestAlertDialog();
			return skills.isShowing() && skills.getListView() != null;
		});
		choose("Electrician");
		click(search, R.id.edit_distance);
		choose("10");
		click(search, R.id.btnShowResults);
		SearchMemberResultsActivity results = start(SearchMemberResultsActivity.class, started());
		ListView list = (ListView) results.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		row(list, 0).performClick();

		UserProfileActivity profile = start(UserProfileActivity.class, started());
		// Waits for Quinn's profile and its plus button to load before tapping.
		waitFor(() -> profile.findViewById(R.id.btnPlusIcon).getVisibility() == View.VISIBLE && text(profile, R.id.txt_name).startsWith("Quinn"));
		click(profile, R.id.btnPlusIcon);
		dialog("Member added to location");
		// Quinn follows the owner, who is member 0 of the site.
		assertEquals(quinn.user_id, ((UserModel) api.getMembersByLocation(site.location_id).get(1)).user_id);
	}

	@Test
	public void emailInvitesToASiteAreCheckedListedRemovableAndSent() throws Exception {
		UserModel owner = member("Otto", "secret12");
		logIn(owner, "secret12");
		LocationModel site = site(owner, "Depot");
		TeamListActivity team = start(TeamListActivity.class, new Intent().putExtra("location", site));
		click(team, R.id.btnAddNew);
		click(team, R.id.btnInviteNewMembers);
		InviteMemberActivity invite = start(InviteMemberActivity.class, started());
		ListView list = (ListView) invite.findViewById(R.id.list);
		EditText email = (EditText) invite.findViewById(R.id.edit_email);
		click(invite, R.id.btnAddNew);
		press(dialog("Please add email addresses"), AlertDialog.BUTTON_POSITIVE);
		// Each round taps "invite another person" to show the field and enters one address. The
		// malformed one is rejected with an error, so only two addresses reach the list and the
		// field is hidden afterwards.
		for (String typed : new String[] { "ivy at example", "ivy.site@example.org", "jon.site@example.org" }) {
			click(invite, R.id.txt_invite_another_person);
			enter(email, typed);
			if (typed.equals("ivy at example"))
				assertEquals("invalid email", email.getError().toString());
		}
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.GONE, email.getVisibility());
		// Deletes row 1, Jon, after confirming, which leaves Ivy alone in the list.
		row(list, 1).findViewById(R.id.txt_delete).performClick();
		press(dialog("Are you sure you want to delete?"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("ivy.site@example.org", ((TextView) row(list, 0).findViewById(R.id.txt_email)).getText().toString());
		assertEquals(1, list.getAdapter().getCount());
		click(invite, R.id.btnAddNew);
		dialog("Invitations sent!");

		// Only Ivy's invite was sent, so joining puts her on the site and leaves Jon off it.
		UserModel ivy = join("ivy.site@example.org", null), jon = join("jon.site@example.org", null);
		ArrayList<?> members = new Api().getMembersByLocation(site.location_id);
		assertTrue(contains(members, ivy));
		assertFalse(contains(members, jon));
	}

	@Test
	public void phoneContactsAreListedOneRowPerEmailAndTheTickedOnesInvitedToMyNetwork() throws Exception {
		// Registers Contacts under the contacts authority, so the app's contact queries are
		// answered by it.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		UserModel owner = member("Oona", "secret12");
		logIn(owner, "secret12");
		subscribe();
		InMyNetworkActivity network = start(InMyNetworkActivity.class, new Intent());
		click(network, R.id.btnPlusIcon);
		click(network, R.id.btnInviteNewMembers);
		InviteMemberActivity invite = start(InviteMemberActivity.class, started());
		click(invite, R.id.btnBelowCommonList);
		InviteContactsActivity contacts = start(InviteContactsActivity.class, started());
		final ListView list = (ListView) contacts.findViewById(R.id.list);
		// One row per email: Dan's home and work addresses, then Eve's.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("dan.work@example.org", ((TextView) row(list, 1).findViewById(R.id.txt_email)).getText().toString());
		// Ticks Dan's work address and Eve's address, leaving Dan's home address unticked.
		row(list, 1).findViewById(R.id.chk_select_contact).performClick();
		row(list, 2).findViewById(R.id.chk_select_contact).performClick();
		click(contacts, R.id.btnAddNew);
		dialog("Invitations sent!");

		// Only the addresses that were ticked make their joiners favorites of the owner.
		UserModel home = join("dan.home@example.org", null), work = join("dan.work@example.org", null);
		UserModel eve = join("eve.home@example.org", null);
		ArrayList<?> favorites = new Api().getFavorites(owner.user_id);
		assertTrue(contains(favorites, work) && contains(favorites, eve));
		assertFalse(contains(favorites, home));
	}

	@Test
	public void facebookFriendsAreInvitedToTheSiteAndToMyNetwork() throws Exception {
		// Clears any session left by an earlier test before signing in.
		Session.setActiveSession(null);
		Session.signIn("fb-olive", "Olive", "Lee", "olive");
		UserModel owner = member("Olive", "secret12");
		logIn(owner, "secret12");
		subscribe();
		LocationModel site = site(owner, "Depot");
		TeamListActivity team = start(TeamListActivity.class, new Intent().putExtra("location", site));
		WebDialog.setRecipients("fb-site-friend");
		// The add menu and Invite from FB are tapped twice, waiting each time until the session is
		// open, before the success message is confirmed.
		for (int tap = 0; tap < 2; tap++) {
			click(team, R.id.btnAddNew);
			click(team, R.id.btnInviteFromFB);
			waitFor(() -> Session.getActiveSession().isOpened());
		}
		press(dialog("Invites sent successfully"), AlertDialog.BUTTON_POSITIVE);

		InMyNetworkActivity network = start(InMyNetworkActivity.class, new Intent());
		WebDialog.setRecipients("fb-network-friend");
		click(network, R.id.btnPlusIcon);
		click(network, R.id.btnInviteFromFB);
		dialog("Invites sent successfully");
		// Signing out and clearing the recipients keeps this Facebook state out of later tests.
		Session.signOut();
		WebDialog.setRecipients();

		// Each friend joins with the Facebook id that was invited; the site friend lands on the
		// site and the network friend in the favorites.
		UserModel siteFriend = join("site.friend@example.org", "fb-site-friend");
		UserModel networkFriend = join("network.friend@example.org", "fb-network-friend");
		assertTrue(contains(new Api().getMembersByLocation(site.location_id), siteFriend));
		assertTrue(contains(new Api().getFavorites(owner.user_id), networkFriend));
	}

	@Test
	public void networkTabListsMyNetworkSuggestsPeopleAndAddsFoundPeople() throws Exception {
		UserModel owner = member("Orla", "secret12");
		UserModel zack = member("Zack", "secret12"), abe = member("Abe", "secret12");
		UserModel sue = member("Sue", "secret12"), ramona = member("Ramona", "secret12");
		Api api = new Api();
		sue.profile_pic = upload(write("sue.png", png()));
		api.updateMember(sue);
		logIn(owner, "secret12");
		subscribe();
		api.createFavorite(owner.user_id, zack.user_id);
		api.createFavorite(owner.user_id, abe.user_id);
		// Sue shares the owner's site but is not a favorite, which makes her the one suggestion
		// card.
		site(owner, "Depot", sue);

		InMyNetworkActivity network = start(InMyNetworkActivity.class, new Intent());
		final ListView list = (ListView) network.findViewById(R.id.list);
		assertEquals("Abe Lee", name(row(list, 0)));
		assertEquals("Zack Lee", name(row(list, 1)));
		// Index entry 25 selects Zack, the second of the two favorites.
		shadowOf((ListView) network.findViewById(R.id.list_alpha_index)).performItemClick(25);
		assertEquals(1, list.getSelectedItemPosition());
		final LinearLayout cards = (LinearLayout) network.findViewById(R.id.view_image_slider);
		waitFor(() -> cards.getChildCount() == 1);
		assertEquals("Sue Lee", name(cards.getChildAt(0)));
		cards.getChildAt(0).performClick();
		// Tapping Sue's card opens her profile.
		assertEquals(sue.user_id, started().getStringExtra("user_id"));

		final EditText search = (EditText) network.findViewById(R.id.edit_search);
		// The first search finds nobody and must show the empty label. The second must list Ramona
		// with an add icon, since she is not yet in the network.
		for (String typed : new String[] { "nobody by this name", "ramona" }) {
			enter(search, typed);
			if (typed.startsWith("nobody"))
				waitFor(() -> list.getAdapter().getCount() == 0 && network.findViewById(R.id.empty).getVisibility() == View.VISIBLE
						&& text(network, R.id.empty).equals(network.getString(R.string.lbl_no_results)));
		}
		waitFor(() -> list.getAdapter().getCount() == 1 && name(row(list, 0)).equals("Ramona Lee")
				&& row(list, 0).findViewById(R.id.add_icon).getVisibility() == View.VISIBLE);
		row(list, 0).findViewById(R.id.add_icon).performClick();
		press(dialog("You are adding Ramona Lee to your network"), AlertDialog.BUTTON_POSITIVE);
		// Once added, Ramona's add icon is hidden and she is among the favorites.
		waitFor(() -> row(list, 0).findViewById(R.id.add_icon).getVisibility() == View.GONE);
		assertTrue(contains(api.getFavorites(owner.user_id), ramona));
	}

	@Test
	public void profileShowsTheMemberAndRemovesHimFromOrAddsHimToMyNetwork() throws Exception {
		UserModel owner = member("Oscar", "secret12");
		UserModel pia = member("Pia", "secret12");
		pia.business_name = "Pia Builders";
		pia.website = "pia.example.org";
		pia.cell_number = "555-0101";
		pia.profile_pic = upload(write("pia.png", png()));
		Api api = new Api();
		api.updateMember(pia);
		api.addUserSkill(pia.user_id, "4");
		logIn(owner, "secret12");
		subscribe();
		api.createFavorite(owner.user_id, pia.user_id);

		InMyNetworkActivity network = start(InMyNetworkActivity.class, new Intent());
		row((ListView) network.findViewById(R.id.list), 0).performClick();
		Intent open = started();
		final UserProfileActivity profile = start(UserProfileActivity.class, open);
		final View page = profile.getWindow().getDecorView();
		// Waits for both the name and the loaded picture before checking the other fields.
		waitFor(() -> text(page, R.id.txt_name).equals("Pia Lee")
				&& ((ImageView) page.findViewById(R.id.img_profile_pic)).getDrawable() != null);
		// Business name and website are joined by a newline, and the phone line ends with one.
		assertEquals("Pia Builders\npia.example.org", text(page, R.id.txt_company_info));
		assertEquals(pia.email, text(page, R.id.txt_email));
		assertEquals("Cell: 555-0101\n", text(page, R.id.txt_phone));
		assertEquals("Plumber", ((TextView) ((LinearLayout) page.findViewById(R.id.layout_skill)).getChildAt(0)).getText());

		waitFor(() -> page.findViewById(R.id.btnPlusIcon).getVisibility() == View.VISIBLE);
		// Pia is a favorite, so the plus button removes her, and the profile closes after the
		// message.
		click(profile, R.id.btnPlusIcon);
		press(dialog("Member removed from Network"), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> profile.isFinishing());
		assertFalse(contains(api.getFavorites(owner.user_id), pia));

		// Reopening with the same intent finds Pia outside the network, so the same button now
		// adds her back.
		final UserProfileActivity again = start(UserProfileActivity.class, open);
		waitFor(() -> again.findViewById(R.id.btnPlusIcon).getVisibility() == View.VISIBLE);
		click(again, R.id.btnPlusIcon);
		dialog("Member added to favorite");
		assertTrue(contains(api.getFavorites(owner.user_id), pia));
	}

	@Test
	public void directoryAndNetworkSearchesSendTheTypedTextWhole() throws Exception {
		UserModel owner = member("Olin", "secret12");
		UserModel ace = member("Ace", "secret12"), tom = member("Tom", "secret12");
		ace.business_name = "Quarry & Sons";
		tom.business_name = "Quarry Tools";
		Api api = new Api();
		api.updateMember(ace);
		api.updateMember(tom);
		logIn(owner, "secret12");
		subscribe();

		SearchMiroNoActivity search = start(SearchMiroNoActivity.class, new Intent().putExtra("location", site(owner, "Depot")));
		// Both businesses start with Quarry, so a single result shows the whole text, ampersand
		// included, was matched.
		type(search, R.id.edit_name, "Quarry & Sons");
		click(search, R.id.btnShowResults);
		assertEquals(1, ((ArrayList<?>) started().getSerializableExtra("users")).size());

		InMyNetworkActivity network = start(InMyNetworkActivity.class, new Intent());
		final ListView list = (ListView) network.findViewById(R.id.list);
		// The network search matches the same text in lower case and still finds only Ace.
		enter((EditText) network.findViewById(R.id.edit_search), "quarry & sons");
		waitFor(() -> list.getAdapter().getCount() == 1 && name(row(list, 0)).equals("Ace Lee"));
	}

	@Test
	public void invitesThatSelectNobodyOrFailAreReportedAndKept() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		UserModel owner = member("Odin", "secret12");
		logIn(owner, "secret12");
		// The location extra is present but null.
		final InviteMemberActivity invite = start(InviteMemberActivity.class, new Intent().putExtra("location", (LocationModel) null));
		click(invite, R.id.txt_invite_another_person);
		enter((EditText) invite.findViewById(R.id.edit_email), "kim.net@example.org");
		click(invite, R.id.btnBelowCommonList);
		final InviteContactsActivity contacts = start(InviteContactsActivity.class, started());
		final ListView list = (ListView) contacts.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 3);
		click(contacts, R.id.btnAddNew);
		// Sending with nothing ticked asks the user to select contacts.
		press(dialog("Please select contacts"), AlertDialog.BUTTON_POSITIVE);
		row(list, 0).findViewById(R.id.chk_select_contact).performClick();

		// With the server stopped, both the contact invite and the email invite report ERROR.
		offline(() -> {
			click(contacts, R.id.btnAddNew);
			press(dialog("ERROR"), AlertDialog.BUTTON_POSITIVE);
			click(invite, R.id.btnAddNew);
			return dialog("ERROR");
		});
		// The failed email invite keeps the address in the list.
		assertEquals(1, ((ListView) invite.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void profileShowsEachSkillOnceAfterAReturn() throws Exception {
		UserModel owner = member("Otis", "secret12");
		UserModel pam = member("Pam", "secret12");
		Api api = new Api();
		api.addUserSkill(pam.user_id, "4");
		logIn(owner, "secret12");
		final ActivityController<UserProfileActivity> profile = Robolectric.buildActivity(UserProfileActivity.class,
				new Intent().putExtra("user", pam).putExtra("user_id", pam.user_id)).setup();
		final LinearLayout skills = (LinearLayout) profile.get().findViewById(R.id.layout_skill);
		waitFor(() -> skills.getChildCount() == 1);
		pam.cell_number = "555-0199";
		api.updateMember(pam);
		// Reloads the profile after the phone change. Waiting for the new phone proves the reload
		// ran, and the skill row must still appear only once.
		profile.pause().stop().start();
		waitFor(() -> text(profile.get(), R.id.txt_phone).equals("Cell: 555-0199\n"));
		assertEquals(1, skills.getChildCount());
	}

	@Test
	public void teamListEmptiesWhenTheLastMembersLeave() throws Exception {
		UserModel owner = member("Oren", "secret12");
		UserModel ann = member("Ann", "secret12");
		logIn(owner, "secret12");
		LocationModel site = site(owner, "Depot", ann);
		ActivityController<TeamListActivity> team = Robolectric.buildActivity(TeamListActivity.class, new Intent().putExtra("location", site)).setup();
		ListView list = (ListView) team.get().findViewById(R.id.list);
		// Waits for both rows before the members leave, so the later empty list comes from
		// reloading.
		row(list, 1);
		Api api = new Api();
		api.removeFromLocation(owner.user_id, site.location_id);
		api.removeFromLocation(ann.user_id, site.location_id);
		// Reloading after both removals shows the no-results message and empties the list.
		team.pause().stop().start();
		dialog(team.get().getString(R.string.lbl_no_results));
		assertEquals(0, list.getAdapter().getCount());
		click(team.get(), R.id.btnChooseFromNetwork);
		// The network picker then receives an empty team.
		assertEquals(0, ((ArrayList<?>) started().getSerializableExtra("teamMembers")).size());
	}
}
