/*
 * Implements ContactAccessor on the legacy android.provider.Contacts provider, with the same
 * method contracts as the ContactsContract accessor. It offers name lookup by number, all phone
 * numbers with names, the group list, and the mobile numbers of group members. Returned cursors
 * belong to the caller.
 */
package com.obdanor.smsscheduler.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public class ContactAccessorOldApi extends ContactAccessor {

	/**
	 * Falls back to the number itself when no row matches. There is no catch here, so an exception
	 * from the query reaches the caller.
	 */
	@Override
	public String getUserForPhoneNumber(ContentResolver contentResolver, String receiverNumber) {
		String receiverName = receiverNumber;
		Uri uri = Uri.withAppendedPath(
				android.provider.Contacts.Phones.CONTENT_FILTER_URL,
				Uri.encode(receiverNumber));
		Cursor receiverCur = contentResolver.query(
				uri,
				new String[] {android.provider.Contacts.People.DISPLAY_NAME},
				null, null, null);
		if (receiverCur.moveToFirst()) {
			receiverName = receiverCur.getString(0);
		}
		receiverCur.close();

		return receiverName;
	}

	@Override
	public Cursor getAllContactsWithPhoneNumbers(ContentResolver contentResolver) {
		// Rows are sorted by display name, with the columns id, name, number, type and label, the
		// same order as the ContactsContract accessor.
		Cursor cursor = contentResolver.query(
				android.provider.Contacts.Phones.CONTENT_URI,
				new String[] { android.provider.Contacts.Phones._ID, android.provider.Contacts.PeopleColumns.DISPLAY_NAME, android.provider.Contacts.Phones.NUMBER, android.provider.Contacts.Phones.TYPE, android.provider.Contacts.Phones.LABEL },
				null, null,
				android.provider.Contacts.PeopleColumns.DISPLAY_NAME + " ASC");
		return cursor;
	}

	@Override
	public String[] getContactsColumns() {
		return new String[] { android.provider.Contacts.PeopleColumns.DISPLAY_NAME, android.provider.Contacts.Phones.NUMBER };
	}

	@Override
	public Cursor getAllGroups(ContentResolver contentResolver) {
		// The name column fills positions 1 to 3, so the cursor has four columns, matching the
		// count of id, title, account name and account type in the ContactsContract version.
		Cursor groupsCursor = contentResolver.query(
				android.provider.Contacts.Groups.CONTENT_URI,
				new String[] { android.provider.Contacts.Groups._ID, android.provider.Contacts.Groups.NAME, android.provider.Contacts.Groups.NAME, android.provider.Contacts.Groups.NAME },
				null,
				null,
				null);
		return groupsCursor;
	}

	/**
	 * First collects person ids from memberships in the selected groups, then queries the
	 * mobile-type numbers of those persons. Both IN lists are placeholders from
	 * printQuestionMarks, with the ids bound as selection arguments.
	 */
	@Override
	public Cursor getPhoneContactsForGroups(ContentResolver contentResolver,
			List<String> selectedGroupIds) {
		Cursor result = null;
		Cursor cursor = contentResolver.query(
				android.provider.Contacts.GroupMembership.CONTENT_URI,
				new String[] { android.provider.Contacts.GroupMembership.PERSON_ID },
				android.provider.Contacts.GroupMembership.GROUP_ID + " IN ("
					+ printQuestionMarks(selectedGroupIds.size()) + ")",
					selectedGroupIds.toArray(new String[0]), null);
		if (cursor != null) {
			String[] idsString = new String[cursor.getCount()];
			int i = 0;
			while (cursor.moveToNext()) {
				idsString[i++] = new StringBuilder().append(
						cursor.getLong(0)).toString();
			}
			cursor.close();
			// An empty membership result skips the phone query and leaves result null.
			if (idsString.length > 0) {
				result = contentResolver.query(
						android.provider.Contacts.Phones.CONTENT_URI,
						new String[] { android.provider.Contacts.Phones.NUMBER },
						android.provider.Contacts.Phones.TYPE + "="
								+ android.provider.Contacts.Phones.TYPE_MOBILE
								+ " AND "
								+ android.provider.Contacts.Phones.PERSON_ID
								+ " IN ("
								+ printQuestionMarks(idsString.length)
								+ ")",
						idsString, null);
			}
		}
		return result;
	}

}
