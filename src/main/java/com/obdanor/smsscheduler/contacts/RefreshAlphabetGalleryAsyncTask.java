package com.obdanor.smsscheduler.contacts;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ListView;

import com.obdanor.smsscheduler.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the distinct uppercase first letters of the rows in the contacts list adapter and
 * fills the alphabet gallery with them, both on the UI thread.
 */
public class RefreshAlphabetGalleryAsyncTask extends AsyncTask<Activity, Void, RefreshAlphabetGalleryAsyncTask.Result>
{
	
	public static class Result
	{
		private Activity contactsActivity;
		private List<String> alphabet;
	}

	@Override
	protected Result doInBackground(Activity... params)
	{
		// Only the first activity is used. It must hold the contacts list and the alphabet
		// gallery, and it must implement OnItemSelectedListener because of the cast in
		// onPostExecute.
		Activity contactsActivity = params[0];
		Result result = null;
		if(contactsActivity == null){
			/* Nothing to do if we have no reference to the calling activity */
		}else{
			result = new Result();
			result.contactsActivity = contactsActivity;
		}
		
		/* Return the result */
		return result;
	}
	
	/**
	 * Letters keep the order in which they first appear in the adapter. For example, "bob",
	 * "Anna", "Ben" give ["B", "A"]. Only the rows the adapter currently reports are read.
	 */
	private List<String> retrieveAllUniqueFirstLettersFromContacts(ContactsListAdapter contactsListAdapter){
		List<String> alphabet = new ArrayList<String>();
		for(int i = 0; i < contactsListAdapter.getCount(); ++i){
			ContactsListAdapter.ContactsListRow contactsListRow = contactsListAdapter.getItem(i);
			if(contactsListRow != null && contactsListRow.getName() != null && contactsListRow.getName().length() > 0){
				char firstChar = Character.toUpperCase(contactsListRow.getName().charAt(0));
				addIfUniqueLetter(alphabet, firstChar);
			}
		}
		return alphabet;
	}
	
	private void addIfUniqueLetter(List<String> alphabet, char c){
		// Characters that are not letters, such as digits or '+', are skipped, so those contacts
		// get no gallery entry.
		if(Character.isLetter(c) && !alphabet.contains("" + c)){
			alphabet.add("" + c);
		}
	}

	@Override
	protected void onPostExecute(Result result)
	{
		super.onPostExecute(result);
		if(result != null){
			// The adapter is changed on the UI thread, so its rows are read here and not in
			// doInBackground.
			ListView contactsListView = (ListView) result.contactsActivity.findViewById(R.id.contacts_list_view);
			ContactsListAdapter contactsListAdapter = (ContactsListAdapter) contactsListView.getAdapter();
			result.alphabet = retrieveAllUniqueFirstLettersFromContacts(contactsListAdapter);
			Gallery alphabetGallery = (Gallery) result.contactsActivity.findViewById(R.id.contacts_alphabet);
			// An existing adapter is reused so the listener is set only once. Clearing it first
			// drops letters left over from an earlier filter.
			if(alphabetGallery.getAdapter() != null){
				ArrayAdapter<String> alphabetAdapter = (ArrayAdapter<String>) alphabetGallery.getAdapter();
				alphabetAdapter.clear();
				for(String letter : result.alphabet){
					alphabetAdapter.add(letter);
				}
				alphabetAdapter.notifyDataSetChanged();
			}else{
				/* Setting up the adapter for the alphabet gallery only if it has none yet */
				ArrayAdapter<String> alphabetAdapter = new ArrayAdapter<String>(result.contactsActivity, R.layout.contacts_alphabet_item, result.alphabet);
				alphabetGallery.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) result.contactsActivity);
				alphabetGallery.setAdapter(alphabetAdapter);
			}
		}		
	}


}
