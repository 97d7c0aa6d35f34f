/*
 * Drives the contacts chooser in Robolectric against contacts data that setUp puts into a
 * FakeProvider: four phone rows over three raw contacts, and one group holding raw contacts 1 and
 * 3. Tests open the chooser either directly or from the editor's pick button, wait with
 * TestHost.idleUntil for its adapters to fill, and tick rows through views built by the adapters.
 * They then check the result intent and the editor's field, the alphabet gallery and search, the
 * ad across a rotation and a shrunken height, group headers and phone type labels. Each test
 * starts from a fresh provider set up in setUp.
 */
package com.obdanor.smsscheduler.contacts;

import static com.obdanor.smsscheduler.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.obdanor.smsscheduler.EntryEditorActivity;
import com.obdanor.smsscheduler.R;
import com.obdanor.smsscheduler.TestHost;
import com.obdanor.smsscheduler.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Jobs 8 and 17: picking recipients from contacts and groups, the chooser's ad. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	private SQLiteDatabase contacts;

	@Before
	public void setUp() {
		// installContacts clears the recorded id-list cursors and registers a new FakeProvider
		// under the contacts authority; its database is returned so rows can be inserted directly.
		contacts = TestHost.installContacts();
		// Phone types go into data2 and custom labels into data3. Bea has two numbers on raw
		// contact 3, so the contacts list shows four rows for three names.
		TestHost.addPhone(contacts, "Anna", "111", Phone.TYPE_MOBILE, null, 1);
		TestHost.addPhone(contacts, "Bob", "222", Phone.TYPE_CUSTOM, "Boat", 2);
		TestHost.addPhone(contacts, "Bea", "333", Phone.TYPE_MOBILE, null, 3);
		TestHost.addPhone(contacts, "Bea", "334", Phone.TYPE_HOME, null, 3);
		ContentValues group = new ContentValues();
		// Id 7 is the value that the membership rows below store in data1.
		group.put("_id", 7);
		group.put("title", "System Group: Friends");
		group.put("account_name", "me@example.com");
		group.put("account_type", "com.google");
		contacts.insert("groups", null, group);
		// Raw contacts 1 and 3 join group 7, so picking the group brings in Anna's and Bea's
		// numbers.
		for (int rawContactId : new int[] { 1, 3 }) {
			ContentValues member = new ContentValues();
			member.put("raw_contact_id", rawContactId);
			member.put("mimetype", GroupMembership.CONTENT_ITEM_TYPE);
			member.put("data1", 7);
			contacts.insert("data", null, member);
		}
	}

	/**
	 * Builds the chooser with no start intent, then waits until the alphabet gallery has an
	 * adapter before returning the controller.
	 */
	private ActivityController<TabbedContactsChooserActivity> openChooser() throws Exception {
		ActivityController<TabbedContactsChooserActivity> controller = Robolectric.buildActivity(
				TabbedContactsChooserActivity.class).setup();
		final TabbedContactsChooserActivity chooser = controller.get();
		TestHost.idleUntil(() -> ((Gallery) chooser.findViewById(R.id.contacts_alphabet)).getAdapter() != null);
		return controller;
	}

	/**
	 * Asks the adapter for a fresh view with nothing to recycle, so the row shows that position's
	 * data even though the list itself was never laid out.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Clicks the row the way a tap would, passing the adapter's id for that position, which
	 * toggles the row's tick.
	 */
	private static void tick(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	/** Taps the middle of a letter in the laid-out gallery and lets it scroll there, one frame per task. */
	private static void tapLetter(Gallery alphabet, int position) {
		// A Gallery only holds children for its visible positions, so the adapter position is
		// shifted by the first visible one.
		View letter = alphabet.getChildAt(position - alphabet.getFirstVisiblePosition());
		float x = (letter.getLeft() + letter.getRight()) / 2f;
		long now = SystemClock.uptimeMillis();
		alphabet.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		alphabet.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
		// 100 frames of 20 ms, 2 s of clock time, with one main-looper task per frame, so the
		// gallery's scroll advances step by step instead of finishing in a single idle.
		for (int frame = 0; frame < 100; frame++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Measures and lays the view out 480 wide and this high, as its window would. */
	private static void layOut(View root, int height) {
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, height);
	}

	/** Lays the tab out at this height; its buttons must sit at the bottom, below a list that keeps some height. */
	private static void assertListKeepsTheSpaceAboveTheButtons(View root, int height, int listId, int buttonsId) {
		layOut(root, height);
		View list = root.findViewById(listId);
		View buttons = root.findViewById(buttonsId);
		// The buttons' bottom equal to the height puts them flush with the bottom; the two checks
		// below require the list to keep some height and not overlap them.
		assertEquals(height, buttons.getBottom());
		assertTrue(list.getHeight() > 0);
		assertTrue(list.getBottom() <= buttons.getTop());
	}

	@Test
	public void pickedContactsAndGroupMembersReachTheEditorWithTheirNames() throws Exception {
		// The pick button starts the chooser for a result, and the chooser is then built from that
		// very intent, so its result can be handed back to the same request.
		EntryEditorActivity editor = Robolectric.buildActivity(EntryEditorActivity.class).setup().get();
		editor.findViewById(R.id.pickNumberButton).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		final TabbedContactsChooserActivity chooser = Robolectric.buildActivity(
				TabbedContactsChooserActivity.class, pick.intent).setup().get();
		final ListView contactsList = (ListView) chooser.findViewById(R.id.contacts_list_view);
		// Four rows means one row for each phone number, not one for each contact.
		TestHost.idleUntil(() -> contactsList.getAdapter() != null && contactsList.getAdapter().getCount() == 4);

		// Position 3 holding Bob puts the rows in name order (Anna, Bea, Bea, Bob); Bob's custom
		// type shows his own label.
		assertEquals("Bob", ((TextView) row(contactsList, 3).findViewById(R.id.contacts_item_name)).getText());
		assertEquals("Boat", ((TextView) row(contactsList, 3).findViewById(R.id.contacts_item_number_type)).getText());
		// Anna (111) is ticked on the contacts tab before switching to the groups tab at index 1.
		tick(contactsList, 0);
		chooser.getSupportActionBar().selectTab(chooser.getSupportActionBar().getTabAt(1));
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.groups_chooser_root).getVisibility());
		ListView groupsList = (ListView) chooser.findViewById(R.id.groups_list);
		// The group's stored title "System Group: Friends" is shown as "Friends".
		assertEquals("Friends", ((TextView) row(groupsList, 1).findViewById(R.id.groups_item_name)).getText());
		tick(groupsList, 1);
		chooser.findViewById(R.id.groups_accept).performClick();
		TestHost.idleUntil(chooser::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		String numbers = shadowOf(chooser).getResultIntent().getStringExtra(Constants.CONTACTS_CHOOSER_ACTIVITY_RESULT);
		// Anna ticked directly gives 111, and the group adds Anna's 111 again plus Bea's 333 but
		// not her home number 334; duplicates are kept.
		assertEquals("111,111,333", numbers);
		// The group lookup queried twice with an id list, and both of those cursors must be closed
		// by the time the chooser finishes.
		assertEquals(2, TestHost.FakeProvider.idListCursors.size());
		for (Cursor cursor : TestHost.FakeProvider.idListCursors) {
			assertTrue(cursor.isClosed());
		}
		// Handing the result to the editor fills its field with each number after its quoted name,
		// the entries separated by commas.
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		assertEquals("\"Anna\" 111, \"Anna\" 111, \"Bea\" 333",
				((EditText) editor.findViewById(R.id.editedPhoneNumber)).getText().toString());
	}

	@Test
	public void acceptWithNothingTickedAndCancelBothCancel() throws Exception {
		TabbedContactsChooserActivity chooser = openChooser().get();
		// Accepting with no ticks finishes with a canceled result rather than an empty list.
		chooser.findViewById(R.id.contacts_accept).performClick();
		TestHost.idleUntil(chooser::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());

		// A new chooser with one ticked row: Cancel still cancels, and finishing happens within
		// the click, since no idling comes before the check.
		chooser = openChooser().get();
		tick((ListView) chooser.findViewById(R.id.contacts_list_view), 0);
		chooser.findViewById(R.id.contacts_cancel).performClick();
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
	}

	@Test
	public void searchFiltersByNameAndTheAlphabetJumpsToTheFirstContactOfALetter() throws Exception {
		final TabbedContactsChooserActivity chooser = openChooser().get();
		final ListView contactsList = (ListView) chooser.findViewById(R.id.contacts_list_view);
		Gallery alphabet = (Gallery) chooser.findViewById(R.id.contacts_alphabet);
		// Only two letters exist, A and B, one for each distinct first letter among Anna, Bea and
		// Bob.
		assertEquals(2, alphabet.getAdapter().getCount());
		assertEquals("B", alphabet.getAdapter().getItem(1));

		// Tapping B toasts the letter and selects list position 1, the first B contact, Bea.
		tapLetter(alphabet, 1);
		assertEquals("B", ShadowToast.getTextOfLatestToast());
		assertEquals(1, contactsList.getSelectedItemPosition());
		tapLetter(alphabet, 0);
		assertEquals("A", ShadowToast.getTextOfLatestToast());
		assertEquals(0, alphabet.getSelectedItemPosition());

		((EditText) chooser.findViewById(R.id.contacts_search)).setText("bo");
		// "bo" matches only Bob in spite of the capital B, and his single row shows 222.
		TestHost.idleUntil(() -> contactsList.getAdapter().getCount() == 1);
		assertEquals("222", ((TextView) row(contactsList, 0).findViewById(R.id.contacts_item_number)).getText());
	}

	@Test
	public void adShowsInPortraitAndHidesInLandscapeOnTheSameTab() throws Exception {
		// The controller is kept so that a configuration change can be applied to the activity
		// later.
		ActivityController<TabbedContactsChooserActivity> controller = openChooser();
		TabbedContactsChooserActivity chooser = controller.get();
		AdView ad = (AdView) chooser.findViewById(R.id.contacts_ad);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertTrue(ad.getLoadedAds() > 0);
		// Switching to the groups tab before rotating checks that this tab is still shown after
		// the rotation.
		chooser.getSupportActionBar().selectTab(chooser.getSupportActionBar().getTabAt(1));

		// A rotation swaps the screen's width and height too, not only the orientation.
		Configuration portrait = app().getResources().getConfiguration();
		Configuration landscape = new Configuration(portrait);
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		landscape.screenWidthDp = portrait.screenHeightDp;
		landscape.screenHeightDp = portrait.screenWidthDp;
		controller.configurationChange(landscape);

		// Views are looked up again through the controller, since the configuration change may
		// have replaced the activity.
		View groupsRoot = controller.get().findViewById(R.id.groups_chooser_root);
		assertEquals(View.VISIBLE, groupsRoot.getVisibility());
		assertEquals(View.GONE, controller.get().findViewById(R.id.groups_ad).getVisibility());
		// At 300 px high the groups list must still fit above the buttons, with the ad gone.
		assertListKeepsTheSpaceAboveTheButtons(groupsRoot, 300, R.id.groups_list, R.id.groups_buttons);
	}

	@Test
	public void adHidesWhileTheKeyboardTakesTheHeightAndReloadsAfter() throws Exception {
		TabbedContactsChooserActivity chooser = openChooser().get();
		View root = chooser.findViewById(R.id.contacts_chooser_root);
		AdView ad = (AdView) chooser.findViewById(R.id.contacts_ad);
		// The full 800 px height is laid out first, so the ad's load count is recorded while it is
		// shown.
		layOut(root, 800);
		int loaded = ad.getLoadedAds();

		// At 400 px the ad gives up its space and the list still fits above the buttons.
		assertListKeepsTheSpaceAboveTheButtons(root, 400, R.id.contacts_list_view, R.id.contacts_buttons);
		assertEquals(View.GONE, ad.getVisibility());

		// Back at 800 px the ad shows again and has loaded exactly once more.
		layOut(root, 800);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals(loaded + 1, ad.getLoadedAds());
	}

	@Test
	public void groupHeadersNameTheirAccount() {
		// Four header rows, the last flag set on each. The expected names give the header rule: a
		// Google account shows "Google(name)", the phone account shows "Phone", any other type
		// shows "type(name)", or the type alone when the name equals it.
		GroupsListAdapter adapter = new GroupsListAdapter(app(), Arrays.asList(
				new GroupsListAdapter.GroupsListRow(null, "me@example.com", "com.google", -1, false, true),
				new GroupsListAdapter.GroupsListRow(null, "vnd.sec.contact.phone", "vnd.sec.contact.phone", -1, false, true),
				new GroupsListAdapter.GroupsListRow(null, "work", "com.other", -1, false, true),
				new GroupsListAdapter.GroupsListRow(null, "com.other", "com.other", -1, false, true)));
		String[] expected = { "Google(me@example.com)", "Phone", "com.other(work)", "com.other" };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], ((TextView) adapter.getView(i, null, null)
					.findViewById(R.id.groups_header_name)).getText().toString());
		}
	}

	@Test
	public void phoneTypeLabelsUseTheirOwnTextTheCustomLabelOrNothing() {
		// Known types give their own text, TYPE_CUSTOM gives the stored label, and an unknown type
		// such as 999 gives an empty string even when a label is present.
		assertEquals("ISDN", PhoneTypeResolver.phoneTypeLabel(app(), Phone.TYPE_ISDN, null));
		assertEquals("Work mobile", PhoneTypeResolver.phoneTypeLabel(app(), Phone.TYPE_WORK_MOBILE, null));
		assertEquals("Boat", PhoneTypeResolver.phoneTypeLabel(app(), Phone.TYPE_CUSTOM, "Boat"));
		assertEquals("", PhoneTypeResolver.phoneTypeLabel(app(), 999, "Boat"));
	}
}
