/*
 * Launcher screen that loads channels through DBAdapter, either all of them or those of one chosen
 * category, and opens EntryList for the tapped channel. The field category_id holds the current
 * filter across resumes, and onResume rebuilds the list each time so unread counts reflect changes
 * made on other screens. The toolbar menu either opens the category chooser, whose pick updates
 * category_id and redisplays at once, or starts the registration or settings screens.
 */
package com.jalrilia.ytchecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the registered channels, all of them or those of one category.
 */
public class ChannelList extends Activity implements MyConst {
	private ListView lvChannellist;
	private List<ChannelInfo> list = new ArrayList<ChannelInfo>();
	private List<CategoryInfo> categoryList = new ArrayList<CategoryInfo>();
	/**
	 * Opened and closed around each query rather than kept open for the activity's life.
	 */
	private DBAdapter dbadapter;
	private Toolbar toolbar;
	// 0 is "all"
	private long category_id = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channellist);
		dbadapter = new DBAdapter(this);

		lvChannellist = (ListView) findViewById(R.id.lvChannellist);
		lvChannellist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ChannelList.this, EntryList.class);
				// The adapter shows this same list, so the position maps straight to the tapped
				// channel.
				intent.putExtra("_id", list.get(position)._id);
				startActivity(intent);
			}
		});

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.app_name);
		toolbar.inflateMenu(R.menu.channellist_menu);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.selectcategory:
					selectCategory();
					break;
				case R.id.regist:
					startActivity(new Intent(ChannelList.this, RegistChannelFromUrl.class));
					break;
				case R.id.settings:
					startActivity(new Intent(ChannelList.this, CategoryConfig.class));
					break;
				default:
					break;
				}
				// True is returned for every item, unknown ones included, so each click counts as
				// handled.
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading here rather than in onCreate makes the list current after returning from
		// EntryList or registration.
		dispChannelList();
	}

	private void dispChannelList() {
		// The list is reused, so without clearing it rows would pile up on each resume.
		list.clear();
		dbadapter.open();
		// A filter of 0 takes the unfiltered query; any other value selects that category's
		// channels.
		Cursor c = (category_id == 0) ? dbadapter.getAllChannel()
				: dbadapter.getChannelByCategory(category_id);
		// On an empty cursor moveToFirst is false, the do-while is skipped and the list stays
		// empty.
		if (c.moveToFirst()) {
			do {
				ChannelInfo cInfo = new ChannelInfo();
				cInfo._id = c.getLong(c.getColumnIndex("_id"));
				cInfo.title = c.getString(c.getColumnIndex("title"));
				cInfo.description = c.getString(c.getColumnIndex("description"));
				cInfo.unreadcount = c.getLong(c.getColumnIndex("unreadcount"));
				list.add(cInfo);
			} while (c.moveToNext());
		}
		c.close();
		dbadapter.close();
		lvChannellist.setAdapter(new ChannelListAdapter(this, list));
	}

	private void selectCategory() {
		categoryList.clear();
		// A synthetic "all" entry with id 0 goes first, so dialog index 0 always clears the
		// filter.
		CategoryInfo all = new CategoryInfo();
		all.category_id = 0;
		all.category_name = getString(R.string.lbl_category_all);
		categoryList.add(all);
		// Stays 0, the "all" entry, unless a stored category matches the current filter. It is
		// taken before the add, so it equals the index that entry receives: if the second stored
		// category matches, the list then holds "all" plus one entry and checked becomes 2.
		int checked = 0;
		dbadapter.open();
		Cursor c = dbadapter.getAllCategory();
		// Starting before the first row, moveToNext visits every row and does nothing on an empty
		// cursor.
		while (c.moveToNext()) {
			CategoryInfo cInfo = new CategoryInfo();
			cInfo.category_id = c.getLong(c.getColumnIndex("category_id"));
			cInfo.category_name = c.getString(c.getColumnIndex("category_name"));
			if (cInfo.category_id == category_id) {
				checked = categoryList.size();
			}
			categoryList.add(cInfo);
		}
		c.close();
		dbadapter.close();
		String[] items = new String[categoryList.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = categoryList.get(i).category_name;
		}
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.menu_selectcategory))
			.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The items array was built in categoryList order, so which indexes the chosen
					// category directly.
					category_id = categoryList.get(which).category_id;
					dispChannelList();
					// Closes the dialog after a single pick instead of waiting for a button.
					dialog.cancel();
				}
			})
			.setNegativeButton(getString(R.string.btn_cancel), null)
			.show();
	}
}
