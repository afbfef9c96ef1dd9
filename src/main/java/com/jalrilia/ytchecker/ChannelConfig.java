/*
 * Settings screen for one channel, chosen by the "_id" long extra of the launching intent. disp
 * loads that ChannelInfo and the category table, puts an all-categories entry with id 0 first, and
 * shows the stored category, check interval and notification and vibrate flags. Each change edits
 * the held ChannelInfo and writes the whole record back through updateChannel. A category change
 * also reruns disp, and an interval change re-adds the channel's alarm through MyAlarmManager.
 */
package com.jalrilia.ytchecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChannelConfig extends Activity implements MyConst, View.OnClickListener {
	private Button btn_back;
	private LinearLayout llCategory;
	private LinearLayout llCheckInterval;
	private LinearLayout llNotification;
	private LinearLayout llVibration;
	private CheckBox cbNotification;
	private CheckBox cbVibration;
	private TextView tvCategory;
	private TextView tvCheckInterval;
	
	
	/**
	 * Parallel resource arrays: label i describes value i, so both need the same length and order.
	 */
	private String[] checkIntervalString;
	private int[] checkIntervalValues;
	

	private List<CategoryInfo> categoryList = new ArrayList<CategoryInfo>();
	
	private DBAdapter dbadapter;
	private long _id;
	/**
	 * Index into categoryList. It is one more than the cursor position because entry 0 is the
	 * all-categories item.
	 */
	private int categoryIndex;
	private long category_id;
	private ChannelInfo bInfo;
	private boolean notification = false;
	private boolean vibration = false;
	/**
	 * Used as the interval selection until disp finds a matching value; if none matches, this
	 * starting index stays.
	 */
	private int checkIntervalIndex = 3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_config);
		this.checkIntervalString = getResources().getStringArray(R.array.checkinterval);
		this.checkIntervalValues = getResources().getIntArray(R.array.checkintervalvalue);
		
	
		findView();
		setListener();
		
		// A missing extra yields 0.
		_id = getIntent().getLongExtra("_id", 0);
		dbadapter = new DBAdapter(this);
		
		disp();

	}

	private void findView() {
		llCategory = (LinearLayout) findViewById(R.id.llCategory);
		llCheckInterval = (LinearLayout) findViewById(R.id.llCheckInterval);
		llNotification = (LinearLayout) findViewById(R.id.llNotification);
		llVibration = (LinearLayout) findViewById(R.id.llVibration);
		tvCategory = (TextView) findViewById(R.id.tvCategory);
		tvCheckInterval = (TextView) findViewById(R.id.tvCheckInterval);
		cbNotification = (CheckBox) findViewById(R.id.cbNotification);
		cbVibration = (CheckBox) findViewById(R.id.cbVibration);
		btn_back = (Button) findViewById(R.id.btn_back);
		
	}

	private void setListener() {
		llCategory.setOnClickListener(this);
		llCheckInterval.setOnClickListener(this);
		llNotification.setOnClickListener(this);
		llVibration.setOnClickListener(this);
		cbNotification.setOnClickListener(this);
		cbVibration.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		
	}

	private void disp() {
		// Cleared so that reruns from selectCategory rebuild the list instead of appending to it.
		categoryList.clear();
		dbadapter.open();
		bInfo = dbadapter.getChannelById(_id);
		category_id=bInfo.category_id;
	
		//category
		Cursor c = dbadapter.getAllCategory();
		
		CategoryInfo cInfo = new CategoryInfo();
		cInfo.category_id = 0;
		cInfo.category_name = getString(R.string.lbl_category_all);
		categoryList.add(cInfo);
		categoryIndex=0;
		if (c.moveToFirst()) {
			do {
				CategoryInfo cInfo2 = new CategoryInfo();
				cInfo2.category_id=c.getLong(c.getColumnIndex("category_id"));
				cInfo2.category_name=c.getString(c.getColumnIndex("category_name"));
				categoryList.add(cInfo2);
				if (category_id == cInfo2.category_id){
					// Example: if the channel's category is the third cursor row (position 2),
					// categoryIndex becomes 3, because index 0 holds the all-categories entry.
					// With no match it stays 0.
					categoryIndex=c.getPosition()+1;
				}
				
			} while (c.moveToNext());
		}
		c.close();
		dbadapter.close();

		tvCategory.setText(categoryList.get(categoryIndex).category_name);
		// The first value equal to the stored interval wins; with no match the previous
		// checkIntervalIndex is kept, which is 3 on first load.
		for (int i = 0; i < checkIntervalValues.length; i++) {
			if (bInfo.checkinterval == checkIntervalValues[i]) {
				checkIntervalIndex = i;
				break;
			}
		}
		
		tvCheckInterval.setText(checkIntervalString[checkIntervalIndex]);
		// Only the exact string "1" counts as on; any other value reads as off.
		if (bInfo.notification.equals("1")){
			notification = true;	
		} else {
			notification = false;
		}
		cbNotification.setChecked(notification);
		// While notifications are off, the vibration row and box stop responding to clicks, so
		// vibration can only be changed with notifications on.
		cbVibration.setClickable(notification);
		llVibration.setEnabled(notification);
		llVibration.setClickable(notification);
		
		if (bInfo.vibrate.equals("1")){
			vibration = true;
			
		} else {
			vibration = false;
		
		}
		cbVibration.setChecked(vibration);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.llCategory:
			selectCategory();
			break;
		case R.id.llCheckInterval:
			selctCheckInterval();
			break;
		case R.id.llNotification:
		case R.id.cbNotification:
			checkNotification();
			break;
			
			
		case R.id.llVibration:
		case R.id.cbVibration:
			checkVibration();
			break;
		}
	}
	

	
	/**
	 * Flips notification, enables or disables the vibration controls to match, and saves "1" or
	 * "0". The stored vibrate value is left untouched.
	 */
	private void checkNotification() {
		if (notification) {
			notification = false;
		} else {
			notification = true;
		}
		cbNotification.setChecked(notification);
		llVibration.setEnabled(notification);
		llVibration.setClickable(notification);
		cbVibration.setClickable(notification);
		if (notification) {
			bInfo.notification = "1";
		} else {
			bInfo.notification = "0";
		}
		updateChannel();
		
	}

	private void checkVibration() {
		if (vibration) {
			vibration = false;
		} else {
			vibration = true;
		}
		cbVibration.setChecked(vibration);
		if (vibration) {
			bInfo.vibrate = "1";
		} else {
			bInfo.vibrate = "0";
		}
		updateChannel();
		
	}
	
	private void selectCategory() {
		String[] items = new String[categoryList.size()];
		for (int i = 0; i < categoryList.size(); i++) {
			items[i] = categoryList.get(i).category_name;
		}
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.menu_selectcategory))
			.setCancelable(false)
			.setSingleChoiceItems(items, categoryIndex,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// which is a list position, so it is turned into the real category id
							// (0 for all-categories) before saving; disp then reloads from the
							// database.
							categoryIndex=which;
							category_id = categoryList.get(categoryIndex).category_id;
							bInfo.category_id=category_id;
							updateChannel();
							disp();
							dialog.cancel();
						}
					})

			.setNegativeButton(getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.cancel();
						}
					}).show();
	} 

	private void selctCheckInterval(){
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.lbl_checkinterval))
				.setCancelable(false)
				.setSingleChoiceItems(checkIntervalString, checkIntervalIndex,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								checkIntervalIndex = which;

								tvCheckInterval
										.setText(checkIntervalString[checkIntervalIndex]);
								// The shown label and the saved value come from the same index of
								// the parallel arrays.
								bInfo.checkinterval = checkIntervalValues[checkIntervalIndex];

								updateChannel();
								// The alarm is re-added only after updateChannel has written the
								// new interval.
								MyAlarmManager mam = new MyAlarmManager(ChannelConfig.this);
								mam.addAlarm(_id);
								
							
								dialog.cancel();
							}
						}).setNegativeButton(getString(R.string.btn_cancel), null)
				.show();
		
	}
	
	
	/**
	 * Writes every field of bInfo, not just the changed one, and opens and closes the adapter
	 * around that single update.
	 */
	private void updateChannel() {
		
		dbadapter.open();
		
		dbadapter.updateChannel(bInfo);
		dbadapter.close();
	}
}
