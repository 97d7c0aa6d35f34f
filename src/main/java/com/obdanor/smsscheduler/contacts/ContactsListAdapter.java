/*
 * Shows contacts as rows with a name, a number, a phone-type label and a selection checkbox,
 * backed by ContactsListRow objects. The selection is stored on the row objects, so getView
 * redraws each checkbox from the stored flag. Searching uses ArrayAdapter's built-in filter, which
 * matches on ContactsListRow.toString(), that is, the name. Completion is reported to the listener
 * given at construction.
 */
package com.obdanor.smsscheduler.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import com.obdanor.smsscheduler.R;

import java.util.List;

public class ContactsListAdapter extends ArrayAdapter<ContactsListAdapter.ContactsListRow> {
	
	/**
	 * Layout inflated for every row. It is also passed to the superclass, with -1 as the text view
	 * id, because getView fills the views itself.
	 */
	private final int suppliedResourceId;
	private final Context context;
	private final Filter.FilterListener filterListener;

	public ContactsListAdapter(Context context, int textViewResourceId, List<ContactsListRow> objects, Filter.FilterListener filterListener) {
		super(context, textViewResourceId, -1, objects);
		this.suppliedResourceId = textViewResourceId;
		this.context = context;
		this.filterListener = filterListener;
	}
	
	/**
	 * Inflates a new row on every call and fills its fields from the item at position. The type
	 * label comes from PhoneTypeResolver, which uses the custom label only for custom types.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(suppliedResourceId, null);
	    TextView nameView = (TextView) rowView.findViewById(R.id.contacts_item_name);
	    nameView.setText(getItem(position).getName());
	    TextView numberView = (TextView) rowView.findViewById(R.id.contacts_item_number);
	    numberView.setText(getItem(position).getNumber());
	    CheckBox selected = (CheckBox) rowView.findViewById(R.id.contacts_selected);
	    selected.setChecked(getItem(position).isSelected());
	    TextView phoneTypeTextView = (TextView) rowView.findViewById(R.id.contacts_item_number_type);
	    String numberTypeLabel = PhoneTypeResolver.phoneTypeLabel(context, getItem(position).getNumberType(), getItem(position).getCustomNumberTypeLabel());
	    phoneTypeTextView.setText(numberTypeLabel);
	    return rowView;
	}

	/**
	 * Replaces the contents in place with clear and add, so the list view keeps using the same
	 * adapter instance.
	 */
	public void changeDataObjects(List<ContactsListRow> objects) {
		clear();
		for (ContactsListRow contactsListRow : objects) {
			add(contactsListRow);
		}
	}
	
	/**
	 * Filtering runs asynchronously; filterListener receives the resulting count once the visible
	 * list has changed.
	 */
	public void filter(CharSequence searchedText) {
		getFilter().filter(searchedText, filterListener);
	}
	
	/**
	 * One phone number of a contact; every field except selected is fixed at construction.
	 */
	public static class ContactsListRow {
		
		private final String name;
		private final String number;
		private final int numberType;
		private final String customNumberTypeLabel;
		private boolean selected;
		
		public ContactsListRow(String name, String number, boolean selected,
				int numberType, String customNumberTypeLabel) {
			this.name = name;
			this.number = number;
			this.selected = selected;
			this.numberType = numberType;
			this.customNumberTypeLabel = customNumberTypeLabel;
		}
		
		public String getName() {
			return name;
		}
		
		public String getNumber() {
			return number;
		}

		public boolean isSelected() {
			return selected;
		}
		
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		
		/**
		 * Returns the name because ArrayAdapter's filter compares against this string.
		 */
		@Override
		public String toString() {
			return name;
		}

		public int getNumberType() {
			return numberType;
		}

		public String getCustomNumberTypeLabel() {
			return customNumberTypeLabel;
		}
		
	}
}
