/*
 * Adapts a list of CategoryInfo to a ListView, one platform simple_list_item_1 row per category
 * showing its category_name. The adapter reads the caller's list directly on every call, so a
 * caller that changes the list must notify or reset the adapter.
 */
package com.jalrilia.ytchecker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row a category, showing its name. Keeps the caller's list by reference.
 */
public class CategoryListAdapter extends BaseAdapter implements MyConst {
	private LayoutInflater mInflater;
	private List<CategoryInfo> list;

	public CategoryListAdapter(Context context, List<CategoryInfo> list) {
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A new row is inflated only when no recycled view is offered; the text is set in both
			// cases so a reused row never keeps an old name.
			convertView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
		}
		((TextView) convertView.findViewById(android.R.id.text1))
				.setText(list.get(position).category_name);
		return convertView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when the list changes.
		return position;
	}
}
