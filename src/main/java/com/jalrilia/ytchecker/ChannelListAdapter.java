/*
 * Adapter that shows a list of ChannelInfo rows, each with a title, a shortened description and an
 * unread badge. getView reuses recycled row views through a ViewHolder stored as the view's tag.
 * findViewById therefore runs only when a row is first inflated. The constructor keeps the
 * caller's list itself, so later changes to that list show after notifyDataSetChanged.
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

public class ChannelListAdapter extends BaseAdapter implements MyConst {
	private LayoutInflater mInflater;
	private List<ChannelInfo> list = new ArrayList<ChannelInfo>();
	private ChannelInfo cInfo;
	private ViewHolder holder = null;
	private Resources res;

	static class ViewHolder {
		TextView tvChannelTitle;
		TextView tvChanneldesc;
		TextView tvUnreadCount;

	}

	public ChannelListAdapter(Context context, List<ChannelInfo> list) {
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
		res = context.getResources();

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		holder = null;
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.channellist_row, null);
			holder = new ViewHolder();



			holder.tvChanneldesc = (TextView) convertView.findViewById(R.id.tvChanneldesc);
			holder.tvChannelTitle = (TextView) convertView.findViewById(R.id.tvChannelTitle);
			holder.tvUnreadCount = (TextView) convertView.findViewById(R.id.tvUnreadCount);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		cInfo = (ChannelInfo) getItem(position);
		if (cInfo!=null) {
			convertView.setBackgroundResource(R.drawable.click_color);
			
			String desc = "";
			// Descriptions longer than 80 characters are cut to 80 and get "..." added. Example: a
			// 100-character text is shown as 83 characters.
			if (cInfo.description.length()>80){
				desc = cInfo.description.substring(0,80)+"...";
			} else {
				desc = cInfo.description;
			}

			holder.tvChanneldesc.setText(desc);
			holder.tvChannelTitle.setText(cInfo.title);
			// The badge is shown only for a positive count. INVISIBLE rather than GONE keeps the
			// badge's space in the row when there is nothing to show.
			if (cInfo.unreadcount > 0) {
				holder.tvUnreadCount.setVisibility(View.VISIBLE);
				holder.tvUnreadCount.setText(String.valueOf(cInfo.unreadcount));
			} else {
				holder.tvUnreadCount.setVisibility(View.INVISIBLE);
				holder.tvUnreadCount.setText("");
			}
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
		// The position doubles as the id, so an id is not tied to a channel across list changes.
		return position;
	}

}
