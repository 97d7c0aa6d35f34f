/*
 * Lets the user pick phone numbers from contacts or contact groups, shown as two action bar tabs
 * that toggle the visibility of two root views, and returns the chosen numbers comma separated as
 * the activity result. On first creation a worker thread reads contacts and groups from the
 * content resolver, then posts to the main looper to fill the list adapters and run
 * RefreshAlphabetGalleryAsyncTask. After a configuration change the lists kept by
 * onRetainNonConfigurationInstance are reused instead. Typing in the search field filters the
 * contacts adapter, onFilterComplete rebuilds the letter gallery, and picking a letter scrolls the
 * list. The galleryInitialized and showToast flags are shared between these callbacks.
 */
package com.obdanor.smsscheduler.contacts;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.obdanor.smsscheduler.R;
import com.obdanor.smsscheduler.contacts.ContactsListAdapter.ContactsListRow;
import com.obdanor.smsscheduler.contacts.GroupsListAdapter.GroupsListRow;
import com.obdanor.smsscheduler.util.Constants;
import com.obdanor.smsscheduler.util.IOUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * UI for the contacts chooser functionality of the application.
 * 
 */
public class TabbedContactsChooserActivity extends SherlockActivity implements ActionBar.TabListener, View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener, Filter.FilterListener
{
	/**
	 * Bundle key under which onSaveInstanceState stores the search field text, prefixed with the
	 * package name so it cannot collide with other keys.
	 */
	private static final String CONTACTS_FILTER_KEY = TabbedContactsChooserActivity.class.getPackage().getName() + ".CONTACTS_FILTER_KEY";
	/**
	 * Tags attached to the two tabs in initializeActionBar; the tab callbacks, the ad setup and
	 * onConfigurationChanged compare against them to tell the tabs apart.
	 */
	private static final String CONTACTS_TAB = "tab1";
	private static final String GROUPS_TAB = "tab2";
	private final ContactAccessor contactAccessor = ContactAccessor.getInstance();
	/**
	 * Stays false until the gallery fires its first onItemSelected after being populated, so that
	 * automatic selection does not scroll the list; volatile because the worker thread resets it
	 * before each reload.
	 */
	private volatile boolean galleryInitialized = false;
	/**
	 * Cleared by onFilterComplete so the next letter that is found scrolls without a toast;
	 * handleAlphabetGalleryItemSelectionChanged sets it back to true after each letter it finds.
	 */
	private volatile boolean showToast = true;
	private Toast toast;
	/**
	 * Both lists are null until the worker thread or the retained instance fills them, and
	 * onRetainNonConfigurationInstance keeps them only when both are set.
	 */
	private List<ContactsListRow> contacts;
	private List<GroupsListRow> groups;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.tabbed_contacts_chooser);        		
        
        /* Setting the action bar tabs */
        initializeActionBar();
        
        /* Initially, we display the contacts */
        findViewById(R.id.groups_chooser_root).setVisibility(View.GONE);
        
        /* Initializing the toast */
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        // One toast is created up front and reused, with only its text changed, for every letter
        // shown.
        toast.setGravity(Gravity.CENTER, 0, 0);
        
        /* Initializing the listeners on GUI components*/
        initializeContactsViews();
        // Runs after initializeActionBar because initializeContactsAds reads the selected tab,
        // which exists only once the tabs were added.
        initializeGroupsViews();
		// An AsyncTask instance can execute only once, so this one is handed to exactly one of the
		// two branches below.
		final RefreshAlphabetGalleryAsyncTask refreshAlphabetGalleryAsyncTask = new RefreshAlphabetGalleryAsyncTask();
        
		// Holds the array returned by onRetainNonConfigurationInstance, with contacts at index 0
		// and groups at index 1; it is null on a fresh start or when loading had not finished, and
		// then everything is reloaded.
		Object[] dataObjects = (Object[]) getLastNonConfigurationInstance();
        if(dataObjects == null){
        	/* Loading the data asynchronically */
        	loadAsynchronicallyAllContactAndGroupData(refreshAlphabetGalleryAsyncTask);
        }else{
        	/* We can directly use the data and rebuild the GUI based on them */
        	this.contacts = (List<ContactsListRow>) dataObjects[0];
        	this.groups = (List<GroupsListRow>) dataObjects[1];
        	// Neither list view has an adapter yet in this new instance, so these calls create the
        	// adapters around the kept lists.
        	updateContactsList();
        	updateGroupsList();
        	refreshAlphabetGalleryAsyncTask.execute(this);
        }
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Returning null while either list is still loading makes the next instance reload from
		// scratch rather than reuse partial data.
		Object[] dataObjects = null;
		if(contacts == null || groups == null){
			/* Nothing to store */
		}else{
			dataObjects = new Object[] {contacts, groups};
		}
		return dataObjects;
	}

	/**
	 * Loads in a separate thread all the contacts and groups. 
	 */
	private void loadAsynchronicallyAllContactAndGroupData(final RefreshAlphabetGalleryAsyncTask refreshAlphabetGalleryAsyncTask){
		// The last argument makes the dialog indeterminate, since the number of rows is not known
		// in advance.
		final ProgressDialog progressDialog = ProgressDialog.show(this, getText(R.string.please_wait), getText(R.string.loading_contacts_data), true);
		new Thread(){
        	public void run() {
        		// Reset so that the gallery's automatic selection after this reload is again
        		// swallowed by onItemSelected.
        		TabbedContactsChooserActivity.this.galleryInitialized = false;
            	TabbedContactsChooserActivity.this.contacts = fetchContacts();
            	groups = fetchGroups();
            	// Adapters and views may only be touched on the UI thread, and AsyncTask.execute
            	// must be called from it, so that work is posted to a Handler on the main looper.
            	new Handler(TabbedContactsChooserActivity.this.getMainLooper()).post(new Runnable() {            		
            		@Override
            		public void run()
            		{
            			updateContactsList();
            			updateGroupsList();
            			refreshAlphabetGalleryAsyncTask.execute(TabbedContactsChooserActivity.this);
            		}
            	});
            	// The dialog is dismissed right after posting, so it can close before the posted
            	// lists appear.
            	if(progressDialog.isShowing()){
            		progressDialog.dismiss();
            	}
        	};
        }.start();
	}

	/**
	 * Initializing the action bar of the activity.
	 */
	private void initializeActionBar()
	{
        // Adding the first tab in this mode makes it the selected tab, which is why the contacts
        // view is shown first.
        this.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        /* Creating the two tabs */
        ActionBar.Tab contactsTab = this.getSupportActionBar().newTab().setText(R.string.tab_contacts_title).setTag(CONTACTS_TAB).setTabListener(this);
        ActionBar.Tab groupsTab = this.getSupportActionBar().newTab().setText(R.string.tab_groups_title).setTag(GROUPS_TAB).setTabListener(this);
        
        /* Adding the tabs */
        this.getSupportActionBar().addTab(contactsTab);
        this.getSupportActionBar().addTab(groupsTab);
        
        /* We don't display neither the home icon nor the home title */
        this.getSupportActionBar().setDisplayShowHomeEnabled(false);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		EditText contactsSearch = (EditText) findViewById(R.id.contacts_search);
		// Only the search text is saved here; the lists themselves travel through
		// onRetainNonConfigurationInstance.
		outState.putCharSequence(CONTACTS_FILTER_KEY, contactsSearch.getText());
	}
	
	/**
	 * Initializes all the groups related views. At the moment, this just adds the needed listeners.
	 */
	private void initializeGroupsViews(){
		// Adding the action listener for the add button
        Button addButton = (Button) findViewById(R.id.groups_accept);
        addButton.setOnClickListener(this);
        Button cancelButton = (Button) findViewById(R.id.groups_cancel);
        cancelButton.setOnClickListener(this);
        
        // Managing groups_list events:
        ListView groupsListView = (ListView) findViewById(R.id.groups_list);
        groupsListView.setOnItemClickListener(this);
	}
	
	/**
	 * Initializes all the activity related views.
	 */
	private void initializeContactsViews(){
		// Managing list events:
        ListView contactsListView = (ListView) findViewById(R.id.contacts_list_view);
        contactsListView.setOnItemClickListener(this);
        
        // Adding the action listener for the add button
        Button addButton = (Button) findViewById(R.id.contacts_accept);
        addButton.setOnClickListener(this);
        Button cancelButton = (Button) findViewById(R.id.contacts_cancel);
        cancelButton.setOnClickListener(this);
        
        // Adding the filter functionality
        EditText contactsSearch = (EditText) findViewById(R.id.contacts_search);
        // Every change in the search text refilters the contacts list; the other two callbacks are
        // left empty.
        contactsSearch.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				filterContactList(s);
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}			
			@Override
			public void afterTextChanged(Editable s)
			{}
		});
        
        /* Configuring the showing of the ads */
        initializeContactsAds();
	}

	/**
	 * Applies a filter to the contact list displayed.
	 * @param appliedFilter The filter to be applied.
	 */
	private void filterContactList(CharSequence appliedFilter)
	{
		final ListView contactsListView = (ListView) findViewById(R.id.contacts_list_view);
		final ContactsListAdapter contactsListAdapter = (ContactsListAdapter) contactsListView.getAdapter();
		// The adapter is null until updateContactsList has run, so text typed while the data is
		// loading filters nothing.
		if(contactsListAdapter != null){
			contactsListAdapter.filter(appliedFilter);
		}		
	}

	/**
	 * Initializes the ads displayed in the contacts tab, depending on the orientation of the screen.
	 */
	private void initializeContactsAds()
	{
		// Acts only while the contacts tab is selected: landscape hides the ad, portrait shows it
		// and requests a new one.
		if(getSupportActionBar().getSelectedTab().getTag().equals(CONTACTS_TAB)){
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				AdView ad = (AdView) findViewById(R.id.contacts_ad);
				ad.setVisibility(View.GONE);
			}else{
				AdView ad = (AdView) findViewById(R.id.contacts_ad);
				ad.setVisibility(View.VISIBLE);
				ad.loadAd(new AdRequest());
			}
		}		
	}

	/**
	 * Initializes the ads displayed in the groups tab, depending on the orientation of the screen.
	 */
	private void initializeGroupsAds()
	{
		// Same as initializeContactsAds, but for the groups tab and its own ad view.
		if(getSupportActionBar().getSelectedTab().getTag().equals(GROUPS_TAB)){
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				AdView ad = (AdView) findViewById(R.id.groups_ad);
				ad.setVisibility(View.GONE);
			}else{
				AdView ad = (AdView) findViewById(R.id.groups_ad);
				ad.setVisibility(View.VISIBLE);
				ad.loadAd(new AdRequest());
			}
		}
	}

	/**
	 * Retrieves from the device all the available contact groups.
	 * @return the list of groups to be displayed.
	 */
	private List<GroupsListRow> fetchGroups()
	{
		Cursor cursor = contactAccessor.getAllGroups(getContentResolver());
		Map<String, List<GroupsListRow>> resultMap = new LinkedHashMap<String, List<GroupsListRow>>();
		if(cursor != null){
			while(cursor.moveToNext()){
				// Column 0 is read as the id and columns 1 to 3 go to the row constructor; the
				// row's name and type then form the key used for grouping.
				GroupsListRow row = new GroupsListRow(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(0), false, false);
				// Rows are grouped by name and type joined with "----"; the LinkedHashMap keeps
				// groups in the order first met. Cursor rows (A,t1), (B,t2), (A,t1) yield groups
				// A----t1 with two rows and B----t2 with one.
				String key = row.getName() + "----" + row.getType();
				List<GroupsListRow> rows = resultMap.get(key);
				if(rows == null){
					rows = new ArrayList<GroupsListRow>();
					resultMap.put(key, rows);
				}
				rows.add(row);
			}
			cursor.close();
		}
		List<GroupsListRow> result = new ArrayList<GroupsListRow>();
		for(String key : resultMap.keySet()){
			// Splitting drops trailing empty strings, so a key "A----" gives one element and type
			// falls back to "", while "----t" gives name "" and type "t".
			final String keyElements[] = key.split("----");
			final String name = keyElements.length > 0 ? keyElements[0] : "";
			final String type = keyElements.length > 1 ? keyElements[1] : "";
			// Each group is preceded by a row built from the key, with id -1L and true as the last
			// flag where member rows pass false, giving [A/t1 heading, A, A, B/t2 heading, B] for
			// the example above.
			GroupsListRow keyRow = new GroupsListRow(null, name, type, -1L, false, true);
			result.add(keyRow);
			result.addAll(resultMap.get(key));
		}
		return result;		
	}

	/**
	 * Updates the view on the groups tab.
	 */
	private void updateGroupsList()
	{
		ListView groupsListView = (ListView) findViewById(R.id.groups_list);
		// The first call creates the adapter; later reloads swap the data into the existing one
		// and notify it instead.
		if(groupsListView.getAdapter() == null){
			GroupsListAdapter groupsListAdapter = new GroupsListAdapter(this, groups);
			groupsListView.setAdapter(groupsListAdapter);
		}else{
			/* Updating the groups adapter */
			GroupsListAdapter groupsListAdapter = (GroupsListAdapter) groupsListView.getAdapter();
			groupsListAdapter.changeDataObjects(groups);
			groupsListAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Retrieves from the device all the contacts with their associated phone numbers.
	 * @return the list of contacts to be displayed.
	 */
	private List<ContactsListRow> fetchContacts()
	{
		final Cursor cursor = contactAccessor.getAllContactsWithPhoneNumbers(getContentResolver());
		final List<ContactsListRow> contactRows = new ArrayList<ContactsListRow>();
		if(cursor != null){
			while(cursor.moveToNext()){
				// Columns 1 to 4 are read as name, number, number type and custom type label; each
				// row starts unselected.
				final String name = cursor.getString(1);
				final String number = cursor.getString(2);
				final int numberType = cursor.getInt(3);
				final String customNumberTypeLabel = cursor.getString(4);
				final ContactsListRow contactRow = new ContactsListRow(name, number, false, numberType, customNumberTypeLabel);
				contactRows.add(contactRow);
			}
			cursor.close();
		}		
		return contactRows;
	}

	/**
	 * Updates the displayed list of contacts. If the list has never been initialized, then it will be initialized.
	 */
	private void updateContactsList(){
		ListView contactsListView = (ListView) findViewById(R.id.contacts_list_view);
		// Builds the adapter with this activity as its last argument the first time; afterwards
		// only replaces its data and notifies it.
		if(contactsListView.getAdapter() == null){
			ContactsListAdapter contactsListAdapter = new ContactsListAdapter(getApplicationContext(), R.layout.contacts_item, contacts, this);
			contactsListView.setAdapter(contactsListAdapter);
		}else{
			/* Updating the contacts adapter */
			ContactsListAdapter contactsListAdapter = (ContactsListAdapter) contactsListView.getAdapter();
			contactsListAdapter.changeDataObjects(contacts);
			contactsListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Handles the accept and cancel buttons of both tabs. Accepting returns the chosen numbers, comma separated,
	 * as the activity result.
	 */
	@Override
	public void onClick(final View v)
	{
		switch(v.getId()){
			case R.id.contacts_accept:
			case R.id.groups_accept:
				final ListView contactsListView = (ListView) findViewById(R.id.contacts_list_view);
				final ContactsListAdapter contactsListAdapter = (ContactsListAdapter) contactsListView.getAdapter();
				final ListView groupsListView = (ListView) findViewById(R.id.groups_list);
				final GroupsListAdapter groupsListAdapter = (GroupsListAdapter) groupsListView.getAdapter();
				// Gathering waits for the contacts filter, run with a null constraint, to
				// complete, and then reads only as many contact rows as the count it reports.
				contactsListAdapter.getFilter().filter(null, new Filter.FilterListener() {					
					@Override
					public void onFilterComplete(int count)
					{
						StringBuilder result = gatherChosenContacts(contactsListAdapter, count);
						gatherChosenContactsFromGroups(result);
						// An empty result counts as cancel; otherwise the launching intent is
						// reused to carry the numbers. Selected contacts 111 and 222 plus a group
						// number 333 return "111,222,333".
						if(result.length() > 0){
							final Intent intent = TabbedContactsChooserActivity.this.getIntent();
							intent.putExtra(Constants.CONTACTS_CHOOSER_ACTIVITY_RESULT, result.toString());
							setResult(RESULT_OK, intent);
						}else{
							setResult(RESULT_CANCELED);
						}
						finish();
					}					
					private StringBuilder gatherChosenContacts(final ContactsListAdapter contactsListAdapter, int count)
					{
						StringBuilder result = new StringBuilder();
						for(int i = 0; i < count; ++i){
							ContactsListRow contactListRow = contactsListAdapter.getItem(i);
							if(contactListRow.isSelected()){
								// A comma is written only before the second and later numbers, so
								// the string never starts or ends with one.
								if(result.length() > 0){
									result.append(',');
								}
								result.append(contactListRow.getNumber());
							}
						}
						return result;
					}
					private void gatherChosenContactsFromGroups(StringBuilder result)
					{
						final int count = groupsListAdapter.getCount();
						final List<String> groupIds = new ArrayList<String>();
						for(int i = 0; i < count; ++i){
							GroupsListRow groupsListRow = groupsListAdapter.getItem(i);
							if(groupsListRow.isSelected()){
								// Ids are collected as strings for the group query; a row with id
								// -1 is included only if selected.
								groupIds.add(groupsListRow.getId() + "");
							}
						}						
						if(!groupIds.isEmpty()){
							final Cursor cursor = contactAccessor.getPhoneContactsForGroups(getContentResolver(), groupIds);
							// Checking the cursor count first means the separating comma is added
							// only when the groups actually yield numbers.
							if(cursor != null && cursor.getCount() > 0){
								if(result.length() > 0){
									result.append(',');
								}
								int index = 0;
								while(cursor.moveToNext()){
									if(index != 0){
										result.append(',');										
									}
									result.append(cursor.getString(0));
									++index;
								}								
							}
							// The cursor is closed after reading, whether or not it produced
							// numbers.
							IOUtils.closeQuietly(cursor);
						}
					}
				});
			break;
			case R.id.contacts_cancel:
			case R.id.groups_cancel:
				setResult(RESULT_CANCELED);
				finish();
			break;
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parentView, View clickedObject, int position, long id)
	{
		// Dispatches on the id of the clicked row's root view, not the list's id, so one listener
		// serves both lists.
		switch(clickedObject.getId()){
			case R.id.contacts_item:
				final ContactsListAdapter contactsListAdapter = (ContactsListAdapter) parentView.getAdapter();
				final ContactsListRow contactsListRow = contactsListAdapter.getItem(position);
				// Toggles selection on the row object itself, which is what onClick later reads
				// when gathering numbers.
				contactsListRow.setSelected(!contactsListRow.isSelected());
				contactsListAdapter.notifyDataSetChanged();
			break;
			case R.id.groups_item:
				final GroupsListAdapter groupsListAdapter = (GroupsListAdapter) parentView.getAdapter();
				GroupsListRow groupsListRow = groupsListAdapter.getItem(position);
				groupsListRow.setSelected(!groupsListRow.isSelected());
				// Besides notifying the adapter, the row's checkbox is updated directly to match
				// the new state.
				CheckBox groupsCheckBox = (CheckBox) clickedObject.findViewById(R.id.groups_selected);
				groupsCheckBox.setSelected(groupsListRow.isSelected());
				groupsListAdapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, final int position, final long id)
	{
		// The view can be null, so it is checked before its id is read.
		if(view != null) {
			switch(view.getId()) {
			case R.id.contacts_alphabet_item:
				// The first selection after the gallery is populated arrives without user action,
				// so it only flips the flag.
				if(galleryInitialized){
					handleAlphabetGalleryItemSelectionChanged(parent, view, position, id);
				}else{
					/* We are called automatically when the gallery is initialized */
					galleryInitialized = true;
				}			
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{}
	
	/**
	 * Called whenever the user selects a letter from the alphabet gallery. Scrolls the contacts list to the first contact
	 * whose name starts with that letter.
	 */
	private void handleAlphabetGalleryItemSelectionChanged(AdapterView<?> parent, View view, int position, long id)
	{
		final Gallery alphabetGallery = (Gallery) findViewById(R.id.contacts_alphabet);
		final SpinnerAdapter alphabetAdapter = alphabetGallery.getAdapter();
		final String letter = (String) alphabetAdapter.getItem(position);
		final ListView contactsListView = (ListView) findViewById(R.id.contacts_list_view);
		final ContactsListAdapter contactsAdapter = (ContactsListAdapter) contactsListView.getAdapter();
		// Linear scan for the first row whose uppercased name starts with the letter, which the
		// gallery already holds in uppercase. With "B" and rows alice, Bob, the loop stops at
		// index 1.
		int index = 0;
		boolean found = false;
		for(; index < contactsAdapter.getCount(); ++index){
			ContactsListRow contactRow = contactsAdapter.getItem(index);
			if(contactRow.getName() != null && contactRow.getName().toUpperCase().startsWith(letter)){
				/* The index of the first contact in alphabet starting with "letter" has been found */
				found = true;
				break;
			}
		}
		// When no name matches, the list does not move and showToast keeps its value.
		if(found){
			((ListView)findViewById(R.id.contacts_list_view)).setSelection(index);
			if(showToast){
				toast.setText(letter);
				toast.show();
			}
			showToast = true;
		}
	}
	

	@Override
	public void onFilterComplete(int count)
	{
		// Suppresses the toast for the next letter found, then rebuilds the gallery from the
		// filtered rows with a fresh task, since a task can run only once.
		this.showToast = false;
		RefreshAlphabetGalleryAsyncTask refreshAlphabetGalleryAsyncTask = new RefreshAlphabetGalleryAsyncTask();
		refreshAlphabetGalleryAsyncTask.execute(this);
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Only the selected tab's ad is shown or hidden; the other tab's ad is left as it is.
		Object currentTabTag = this.getSupportActionBar().getSelectedTab().getTag();
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if(currentTabTag.equals(CONTACTS_TAB)){
				AdView ad = (AdView) findViewById(R.id.contacts_ad);
				ad.setVisibility(View.GONE);
			}else if(currentTabTag.equals(GROUPS_TAB)){
				AdView ad = (AdView) findViewById(R.id.groups_ad);
				ad.setVisibility(View.GONE);
			}
		}else {
			if(currentTabTag.equals(CONTACTS_TAB)){
				AdView ad = (AdView) findViewById(R.id.contacts_ad);
				ad.setVisibility(View.VISIBLE);
				// In portrait the contacts ad requests a new ad, while the groups ad is only made
				// visible.
				ad.loadAd(new AdRequest());
			}else if(currentTabTag.equals(GROUPS_TAB)){
				AdView ad = (AdView) findViewById(R.id.groups_ad);
				ad.setVisibility(View.VISIBLE);
			}
		}
		// Marks the content view as needing a new layout after the visibility changes above.
		getWindow().getDecorView().findViewById(android.R.id.content).forceLayout();
	}
	

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		// Shows the chosen tab's root view, hides the other one, and sets up the ad for the tab
		// being shown.
		if(tab.getTag().equals(CONTACTS_TAB)){
			initializeContactsAds();
			findViewById(R.id.contacts_chooser_root).setVisibility(View.VISIBLE);
			findViewById(R.id.groups_chooser_root).setVisibility(View.GONE);
		}else if(tab.getTag().equals(GROUPS_TAB)){
			initializeGroupsAds();
			findViewById(R.id.contacts_chooser_root).setVisibility(View.GONE);
			findViewById(R.id.groups_chooser_root).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Nothing to undo here, because onTabSelected sets the visibility of both roots.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}


	/**
	 * Reselecting the shown tab changes nothing.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	
	}
}
