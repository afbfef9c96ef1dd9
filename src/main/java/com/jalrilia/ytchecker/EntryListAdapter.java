/*
 * Turns the EntryInfo list passed by EntryList into rows of the entrylist_row layout, reusing
 * recycled row views through a ViewHolder stored in each view's tag. Read state chooses the row
 * background and text colours, and descriptions longer than 80 characters are shortened.
 */
package com.jalrilia.ytchecker;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EntryListAdapter extends BaseAdapter implements MyConst {
	private LayoutInflater mInflater;
	private List<EntryInfo> list = new ArrayList<EntryInfo>();
	private EntryInfo entryInfo;
	private ViewHolder holder = null;
	private Resources res;

	public EntryListAdapter(Context context, List<EntryInfo> list) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Stores the caller's list reference, so changes EntryList makes to its list are what this
		// adapter shows.
		this.list = list;
		res = context.getResources();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String desc = "";
		holder = null;
		// A null convertView means no recycled row is available, so one is inflated and its three
		// TextViews are looked up once and cached in the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.entrylist_row, null);
			holder = new ViewHolder();
			holder.tvEntryTitle = (TextView) convertView.findViewById(R.id.tvEntryTitle);
			holder.tvEntrydesc = (TextView) convertView.findViewById(R.id.tvEntrydesc);
			holder.tvEntryDate = (TextView) convertView.findViewById(R.id.tvEntryDate);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		entryInfo = (EntryInfo) getItem(position);
		if (entryInfo != null) {
			// readflg 1 marks an unread entry
			if(entryInfo.readflg == 1) {
				// Both branches set every colour and the background because a recycled view keeps
				// whatever the previous row set.
				convertView.setBackgroundResource(R.drawable.click_color_unread);
				holder.tvEntryTitle.setTextColor(res.getColor(R.color.black));
				holder.tvEntrydesc.setTextColor(res.getColor(R.color.black));
				holder.tvEntryDate.setTextColor(res.getColor(R.color.black));
			} else {
				convertView.setBackgroundResource(R.drawable.click_color);
				holder.tvEntryTitle.setTextColor(res.getColor(R.color.black));
				holder.tvEntrydesc.setTextColor(res.getColor(R.color.gray));
				holder.tvEntryDate.setTextColor(res.getColor(R.color.gray));
			}
			// For example a 100-character description shows its first 80 characters plus "...", 83
			// in all; 80 or fewer are shown whole.
			if(entryInfo.description.length() > 80) {
				desc = entryInfo.description.substring(0, 80) + "...";
			} else {
				desc = entryInfo.description;
			}
			holder.tvEntryTitle.setText(entryInfo.title);
			holder.tvEntrydesc.setText(desc);
			holder.tvEntryDate.setText(entryInfo.date + " " + entryInfo.time);
		}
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
		// The id is simply the position, not the entry's database id.
		return position;
	}

	/**
	 * Holds the row's looked-up TextViews so getView skips findViewById on recycled rows.
	 */
	static class ViewHolder {
		TextView tvEntryDate;
		TextView tvEntryTitle;
		TextView tvEntrydesc;
	}
}
