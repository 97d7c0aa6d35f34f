/*
 * Implements ContactAccessor on the ContactsContract provider. It looks up a display name for a
 * number, lists every phone number with its contact name, lists groups, and resolves selected
 * groups to their members' mobile numbers. Each query method returns its cursor to the caller to
 * close; the group lookup closes its own intermediate cursor.
 */
package com.obdanor.smsscheduler.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

import com.obdanor.smsscheduler.util.IOUtils;

import java.util.List;

public class ContactAccessorNewApi extends ContactAccessor {

	/**
	 * Returns the input number unchanged when no contact matches or when the lookup throws.
	 */
	@Override
	public String getUserForPhoneNumber(ContentResolver contentResolver,
			String receiverNumber) {
		String receiverName = receiverNumber;
		Uri uri = Uri.withAppendedPath(
				PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(receiverNumber));
		Cursor receiverCur = null;
		try {
			receiverCur = contentResolver.query(
					uri,
					new String[] {PhoneLookup.DISPLAY_NAME},
					null, null, null);
			if (receiverCur.moveToFirst()) {
				receiverName = receiverCur.getString(0);
			}
		} catch (Exception ignored) {
		} finally {
			IOUtils.closeQuietly(receiverCur);
		}
		return receiverName;
	}

	@Override
	public Cursor getAllContactsWithPhoneNumbers(ContentResolver contentResolver) {
		// One row per phone number, ordered by display name, with the columns _ID, name, number,
		// type and label in that order.
		Cursor cursor = contentResolver.query(
				Phone.CONTENT_URI,
				new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL },
				null, null,
				Phone.DISPLAY_NAME + " ASC");
		return cursor;
	}

	@Override
	public String[] getContactsColumns() {
		// Keys of the name and number columns of the cursor returned by
		// getAllContactsWithPhoneNumbers.
		return new String[] { Phone.DISPLAY_NAME, Phone.NUMBER };
	}

	@Override
	public Cursor getAllGroups(ContentResolver contentResolver) {
		// Columns are id, title, account name and account type; no sort order is requested.
		Cursor groupsCursor = contentResolver.query(
				ContactsContract.Groups.CONTENT_URI,
				new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE, ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.ACCOUNT_TYPE },
				null,
				null,
				null);
		return groupsCursor;
	}

	/**
	 * Works in two steps. It first finds the raw contact ids of group-membership rows whose group
	 * is in selectedGroupIds, then the mobile-type numbers of those raw contacts. Both IN lists
	 * come from printQuestionMarks, with the values passed as selection arguments: for groups "3"
	 * and "7", the first query gets printQuestionMarks(2) and those two ids.
	 */
	@Override
	public Cursor getPhoneContactsForGroups(ContentResolver contentResolver,
			List<String> selectedGroupIds) {
		Cursor result = null;
		Cursor cursor = contentResolver.query(
				Data.CONTENT_URI,
				new String[] { GroupMembership.RAW_CONTACT_ID },
				Data.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "'"
					+ " AND " + GroupMembership.GROUP_ROW_ID + " IN ("
					+ printQuestionMarks(selectedGroupIds.size()) + ")",
					selectedGroupIds.toArray(new String[0]), null);
		if (cursor != null) {
			String[] idsString = new String[cursor.getCount()];
			int i = 0;
			while (cursor.moveToNext()) {
				idsString[i++] = new StringBuilder().append(cursor.getLong(0)).toString();
			}
			cursor.close();
			// If no cursor or no members came back, the second query is skipped and null is
			// returned.
			if (idsString.length > 0) {
				result = contentResolver.query(
						Phone.CONTENT_URI,
						new String[] { Phone.NUMBER },
						Phone.TYPE
							+ "="
							+ Phone.TYPE_MOBILE
							+ " AND "
							+ Phone.RAW_CONTACT_ID
							+ " IN ("
							+ printQuestionMarks(idsString.length)
							+ ")",
							idsString,
							null);
			}
		}
		return result;
	}

}
