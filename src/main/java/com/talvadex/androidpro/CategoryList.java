/*
 * Groups the computers that ClientOM.GetComputers returns by strCategory into two parallel lists,
 * filled once in the constructor, and serves them to an expandable list. A group's header is a
 * plain text row with the category name, and its single child is a new ComputerListView over that
 * category's computers. Index i of m_categories and m_computers always names the same category.
 * Nothing refills the lists afterwards, so a changed computer list needs a new adapter.
 */
package com.talvadex.androidpro;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.talvadex.jni.ClientOM;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The signed-in account's computers, one group per category in the order the computers come. Each
 * group has one child, a ComputerListView of that category's computers.
 */
public class CategoryList extends BaseExpandableListAdapter {
	private Activity m_activity;
	private ArrayList<String> m_categories = new ArrayList<String>();
	private ArrayList<ArrayList<ClientOM.OMComputerInfo>> m_computers = new ArrayList<ArrayList<ClientOM.OMComputerInfo>>();

	public CategoryList(Activity activity) {
		m_activity = activity;
		// LinkedHashMap keeps categories in first-seen order: computers in Office, Home, Office
		// give the groups Office (2 computers) and Home (1).
		LinkedHashMap<String, ArrayList<ClientOM.OMComputerInfo>> groups = new LinkedHashMap<String, ArrayList<ClientOM.OMComputerInfo>>();
		for (ClientOM.OMComputerInfo info : ClientOM.GetComputers()) {
			if (!groups.containsKey(info.strCategory))
				groups.put(info.strCategory, new ArrayList<ClientOM.OMComputerInfo>());
			groups.get(info.strCategory).add(info);
		}
		// keySet and values iterate in the same insertion order, which keeps the two lists aligned
		// by index.
		m_categories.addAll(groups.keySet());
		m_computers.addAll(groups.values());
	}

	public int getGroupCount() {
		return m_categories.size();
	}

	public int getChildrenCount(int groupPosition) {
		// Each category's whole list sits in one child view, so every group has exactly one child.
		return 1;
	}

	public Object getGroup(int groupPosition) {
		return m_categories.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return m_computers.get(groupPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Always 0, since childPosition can only be 0.
		return childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView textView = (TextView) m_activity.getLayoutInflater().inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		textView.setText(m_categories.get(groupPosition));
		return textView;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return new ComputerListView(m_activity, m_computers.get(groupPosition));
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows are not picked through the outer list; each ComputerListView registers itself for
		// the activity's context menu.
		return false;
	}
}
