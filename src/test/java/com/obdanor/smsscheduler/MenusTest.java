package com.obdanor.smsscheduler;

import static com.obdanor.smsscheduler.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdanor.smsscheduler.help.EntryEditorHelpActivity;
import com.obdanor.smsscheduler.start.StartActivity;
import com.obdanor.smsscheduler.util.ApplicationSettings;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** Jobs 7, 13, 14, 15 and 16: help, preferences, export, import and the donate popup. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

	private static final long DAY = 24 * 3600000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SharedPreferences preferences;

	@Before
	public void setUp() {
		preferences = PreferenceManager.getDefaultSharedPreferences(app());
		preferences.edit().putBoolean(StartActivity.INFO_READ, true).commit();
		TestHost.addEntry("111,222", 5000L, Interval.EVERY_DAY, "hello", 6000L);
	}

	/** Picks the menu item, answers the file chooser with the file and waits for the toast. */
	private static String chooseFile(StartActivity start, int menuItem, File file) throws Exception {
		ShadowToast.reset();
		shadowOf(start).clickMenuItem(menuItem);
		ShadowActivity.IntentForResult chooser = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(FileChooserActivity.class.getName(), chooser.intent.getComponent().getClassName());
		ArrayList<LocalFile> chosen = new ArrayList<LocalFile>();
		chosen.add(new LocalFile(file.getPath()));
		shadowOf(start).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().putExtra(FileChooserActivity._Results, chosen));
		TestHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void editorMenuHelpShowsTheHelpText() {
		EntryEditorActivity editor = Robolectric.buildActivity(EntryEditorActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(editor);
		editor.onCreateOptionsMenu(menu);
		editor.onOptionsItemSelected(menu.findItem(R.id.entry_editor_help));

		EntryEditorHelpActivity help = Robolectric.buildActivity(EntryEditorHelpActivity.class,
				shadowOf(editor).getNextStartedActivity()).setup().get();
		ScrollView screen = (ScrollView) shadowOf(help).getContentView();
		assertEquals(help.getText(R.string.entry_editor_help_text), ((TextView) screen.getChildAt(0)).getText());
	}

	@Test
	public void preferencesShowPatternExamplesAndStoreTheChoices() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		shadowOf(start).clickMenuItem(R.string.preferences);
		String before = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		AppPreferencesActivity screen = Robolectric.buildActivity(AppPreferencesActivity.class,
				shadowOf(start).getNextStartedActivity()).setup().get();
		String after = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());

		ListPreference pattern = (ListPreference) screen.findPreference("PREF_DATE_TIME_PATTERN");
		int index = pattern.findIndexOfValue("yyyy-MM-dd HH:mm");
		assertTrue(pattern.getEntries()[index].equals(before) || pattern.getEntries()[index].equals(after));
		pattern.setValue("yyyy-MM-dd HH:mm");
		assertEquals("yyyy-MM-dd HH:mm", ((SimpleDateFormat) new ApplicationSettings(app()).getDateFormat()).toPattern());
		for (String key : new String[] { "PREF_MESSAGE_SENT_NOTIFICATIONS", "PREF_MESSAGE_DELIVERED_NOTIFICATIONS",
				"PREF_ADD_TO_CONVERSATION_THREAD" }) {
			CheckBoxPreference box = (CheckBoxPreference) screen.findPreference(key);
			box.setChecked(!box.isChecked());
			assertEquals(box.isChecked(), preferences.getBoolean(key, !box.isChecked()));
		}
	}

	@Test
	public void exportWritesEveryEntryAsJson() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		File file = new File(folder.getRoot(), "SmsSchedulerExportedData.txt");

		assertEquals("Exporting succeeded", chooseFile(start, R.string.export_data, file));

		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
		assertEquals(1, json.getInt("dbVersion"));
		assertEquals("111,222", json.getJSONArray("entries").getJSONObject(0).getString("number"));
		assertEquals(6000L, json.getJSONArray("entries").getJSONObject(0).getLong("next_occurrence"));
	}

	@Test
	public void exportToAFolderThatCannotBeWrittenFails() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals("Exporting failed", chooseFile(start, R.string.export_data, new File(folder.getRoot(), "no/such.txt")));
	}

	@Test
	public void importAddsTheFilesEntriesAndRefreshesTheList() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		File file = folder.newFile();
		Files.write(file.toPath(), ("{\"dbVersion\":1,\"entries\":[{\"_id\":1,\"number\":\"333\",\"datetime\":7000,"
				+ "\"interval\":\"NEVER\",\"message\":\"hi\",\"next_occurrence\":7000}]}").getBytes());

		assertEquals("Importing succeeded", chooseFile(start, R.string.import_data, file));

		assertEquals(2, TestHost.entryCount());
		assertEquals(2, ((ListView) start.findViewById(R.id.entriesListView)).getAdapter().getCount());
	}

	@Test
	public void importOfAFileThatIsNotTheJsonFailsAndAddsNothing() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		File file = folder.newFile();
		Files.write(file.toPath(), "{\"entries\":[{\"number\":\"333\"}]}".getBytes());

		assertEquals("Importing failed", chooseFile(start, R.string.import_data, file));
		assertEquals(1, TestHost.entryCount());
	}

	@Test
	public void donateOpensTheDonationPageAndLaterCloses() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

		shadowOf(start).clickMenuItem(R.string.donate);
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.donate_popup_donate_button).performClick();
		Intent browser = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("https://www.paypal.com/"));
		assertFalse(popup.isShowing());

		shadowOf(start).clickMenuItem(R.string.donate);
		popup = shadowOf(app()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.donate_popup_later_button).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void donatePopupOpensByItselfOnceMoreThanSevenDaysAfterTheFirstStart() throws Exception {
		Robolectric.buildActivity(StartActivity.class).setup();
		long firstStart = preferences.getLong(StartActivity.DONATE_POPUP_INIT_TIMESTAMP, -1);
		assertTrue(Math.abs(System.currentTimeMillis() - firstStart) < 60000);

		preferences.edit().putLong(StartActivity.DONATE_POPUP_INIT_TIMESTAMP, firstStart - 7 * DAY).commit();
		Robolectric.buildActivity(StartActivity.class).setup();
		TestHost.idleUntil(() -> true);
		assertNull(shadowOf(app()).getLatestPopupWindow());

		preferences.edit().putLong(StartActivity.DONATE_POPUP_INIT_TIMESTAMP, firstStart - 8 * DAY).commit();
		Robolectric.buildActivity(StartActivity.class).setup();
		TestHost.idleUntil(() -> shadowOf(app()).getLatestPopupWindow() != null);
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());

		Robolectric.buildActivity(StartActivity.class).setup();
		TestHost.idleUntil(() -> true);
		assertSame(popup, shadowOf(app()).getLatestPopupWindow());
	}
}
