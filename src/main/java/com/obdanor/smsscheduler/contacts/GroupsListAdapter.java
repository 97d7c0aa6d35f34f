/*
 * Shows contact groups under account header rows, each group with a selection checkbox. getView
 * picks the header or item layout by the row's header flag. It formats account headers from the
 * account type and name, and strips the Google system-group prefix from group titles. Selection is
 * kept on the GroupsListRow objects, which changeDataObjects replaces in bulk.
 */
package com.obdanor.smsscheduler.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obdanor.smsscheduler.R;

import java.util.List;

public class GroupsListAdapter extends ArrayAdapter<GroupsListAdapter.GroupsListRow> {
	
	/**
	 * Account type and name that, when both match, label the header with the localized
	 * groups_phone text.
	 */
	private static final String VND_SEC_CONTACT_PHONE = "vnd.sec.contact.phone";

	public GroupsListAdapter(Context context, List<GroupsListRow> objects) {
		// The -1 resource is never used, because getView inflates its own layouts.
		super(context, -1, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) getContext()
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView;
	    GroupsListRow item = getItem(position);
		// Header title rules: "com.google" gives "Google(name)". When both type and name equal
		// VND_SEC_CONTACT_PHONE, the localized groups_phone text is used. Otherwise the title is
		// the type, followed by "(name)" only when name is non-null and differs from the type, so
		// type "x" with name "x" shows just "x". Header rows need a non-null type, because equals
		// is called on it.
		if(item.isHeader()) {
	    	StringBuilder title = new StringBuilder();
	    	if(item.getType().equals("com.google")) {
	    		title.append("Google(");
	    		title.append(item.getName());
	    		title.append(")");
	    	} else if(VND_SEC_CONTACT_PHONE.equals(item.getType()) && VND_SEC_CONTACT_PHONE.equals(item.getName())) {
	    		title.append(getContext().getString(R.string.groups_phone));
	    	} else {
	    		title.append(item.getType());
	    		String name = item.getName();
				if(name != null && !name.equals(title.toString())) {
	    			title.append("(");
	    			title.append(item.getName());
	    			title.append(")");
	    		}
	    	}
	    	rowView = inflater.inflate(R.layout.group_header, null);
	    	TextView header = (TextView) rowView.findViewById(R.id.groups_header_name);
	    	header.setText(title);
	    } else {
	    	rowView = inflater.inflate(R.layout.group_item, null);
	    	if(item.getType() != null && item.getType().equals("com.google")) {
	    		//remove prefix form google system groups
	    		TextView name = (TextView) rowView.findViewById(R.id.groups_item_name);
	    		// "System Group: My Contacts" becomes "My Contacts".
	    		name.setText(item.getTitle().replace("System Group:", "").trim());
	    	} else {
	    		TextView name = (TextView) rowView.findViewById(R.id.groups_item_name);
	    		name.setText(item.getTitle());
	    	}
	    	CheckBox selected = (CheckBox) rowView.findViewById(R.id.groups_selected);
	    	selected.setChecked(item.isSelected());
	    }
	    return rowView;
	}

	public void changeDataObjects(List<GroupsListRow> objects) {
		clear();
		for (GroupsListRow groupsListRow : objects) {
			add(groupsListRow);
		}
	}
	
	/**
	 * Either an account header, whose name and type getView reads, or a group, whose type, title
	 * and selected flag it reads.
	 */
	public static class GroupsListRow {
		
		private final String name;
		private final String type;
		private final long id;
		private boolean selected;
		private final boolean header;
		private final String title;
		
		public GroupsListRow(String title, String name, String type, long id, 
				boolean selected, boolean header) {
			this.name = name;
			this.type = type;
			this.id = id;
			this.selected = selected;
			this.header = header;
			this.title = title;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public long getId() {
			return id;
		}

		public boolean isSelected() {
			return selected;
		}
		
		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public boolean isHeader() {
			return header;
		}
		
		public String getTitle() {
			return title;
		}
	}
	
}
