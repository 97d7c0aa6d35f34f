/*
 * Maps a ContactsContract phone type constant to a localized label; ContactsListAdapter uses it
 * for each contact row.
 */
package com.obdanor.smsscheduler.contacts;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.obdanor.smsscheduler.R;

class PhoneTypeResolver {
	
	/**
	 * Each listed type returns its string resource. TYPE_CUSTOM returns defaultLabel as given,
	 * null included. Any other value returns an empty string, so the row shows no label.
	 */
	public static String phoneTypeLabel(Context context, int phoneTypeConstant, String defaultLabel) {
		String result = null;
		switch (phoneTypeConstant) {
			case Phone.TYPE_ASSISTANT:
				result = context.getString(R.string.phone_type_assistant);
				break;
			case Phone.TYPE_CALLBACK:
				result = context.getString(R.string.phone_type_callback);
				break;
			case Phone.TYPE_CAR:
				result = context.getString(R.string.phone_type_car);
				break;
			case Phone.TYPE_COMPANY_MAIN:
				result = context.getString(R.string.phone_type_company_main);
				break;
			case Phone.TYPE_FAX_HOME:
				result = context.getString(R.string.phone_type_fax_home);
				break;
			case Phone.TYPE_FAX_WORK:
				result = context.getString(R.string.phone_type_fax_work);
				break;
			case Phone.TYPE_HOME:
				result = context.getString(R.string.phone_type_home);
				break;
			case Phone.TYPE_ISDN:
				result = context.getString(R.string.phone_type_isdn);
				break;
			case Phone.TYPE_MAIN:
				result = context.getString(R.string.phone_type_main);
				break;
			case Phone.TYPE_MOBILE:
				result = context.getString(R.string.phone_type_mobile);
				break;
			case Phone.TYPE_OTHER:
				result = context.getString(R.string.phone_type_other);
				break;
			case Phone.TYPE_OTHER_FAX:
				result = context.getString(R.string.phone_type_other_fax);
				break;
			case Phone.TYPE_PAGER:
				result = context.getString(R.string.phone_type_pager);
				break;
			case Phone.TYPE_RADIO:
				result = context.getString(R.string.phone_type_radio);
				break;
			case Phone.TYPE_TELEX:
				result = context.getString(R.string.phone_type_telex);
				break;
			case Phone.TYPE_TTY_TDD:
				result = context.getString(R.string.phone_type_tty_tdd);
				break;
			case Phone.TYPE_WORK:
				result = context.getString(R.string.phone_type_work);
				break;
			case Phone.TYPE_WORK_MOBILE:
				result = context.getString(R.string.phone_type_work_mobile);
				break;
			case Phone.TYPE_WORK_PAGER:
				result = context.getString(R.string.phone_type_work_pager);
				break;
			// Only this case uses the caller's label; a label passed together with, say, TYPE_HOME
			// is ignored in favour of the resource string.
			case Phone.TYPE_CUSTOM:
				result = defaultLabel;
				break;
			case Phone.TYPE_MMS:
				result = context.getString(R.string.phone_type_mms);
				break;
			default:
				result = "";
				break;
		}
		return result;
	}

}
