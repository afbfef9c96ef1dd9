/*
 * Shows the stored entries of one channel, whose row id arrives as the "_id" intent extra, and
 * lets the user open, mark read, re-check or delete them. Each onResume reloads the list from
 * DBAdapter into the list field and rebuilds the adapter, then scrolls back to the position saved
 * in clickPosition. The toolbar's reload item starts run() on a worker Thread; run() calls
 * checkFeed and then posts to handler, which re-adds the alarm and redisplays on the UI thread.
 * Both the back button and the back key go through exit(), which may show an interstitial ad
 * before finishing.
 */
package com.jalrilia.ytchecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class EntryList extends Activity implements MyConst, Runnable, View.OnClickListener {
	private ListView lvEntrylist;
	private EntryListAdapter adapter = null;
	/**
	 * The same instance is handed to every EntryListAdapter, so list positions from the ListView
	 * index straight into it, and clearing it in dispEntryList also empties the adapter's data
	 * until it is refilled.
	 */
	private List<EntryInfo> list = new ArrayList<EntryInfo>();
	private ChannelInfo cInfo;
	private DBAdapter dbadapter;
	private Toolbar toolbar;
	private ProgressDialog pdialog;
	/**
	 * The most recently started check thread; handler compares each finished thread against it,
	 * and the cancel listener sets it to null so a cancelled check no longer matches.
	 */
	private Thread thread;
	/**
	 * Channel row id, 0 when the extra is missing; it is the key for every DB call and, cast to
	 * int, the notification id and alarm id.
	 */
	private long _id;
	/**
	 * First visible row, saved on each tap and in onPause and re-applied by dispEntryList, so
	 * returning from the player lands where the user was.
	 */
	private int clickPosition = 0;
	private boolean browserDefault = false;
	private SharedPreferences pref;

	private AdView adView;
	private InterstitialAd interAd;

	private Button btn_back;//戻るボタン

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entrylist);
		
		// "appDefault" is read again from these preferences on every tap, so changing it in
		// settings takes effect without recreating the activity.
		pref = getSharedPreferences("ytchecker", Activity.MODE_PRIVATE);
		browserDefault = pref.getBoolean("BrowserDefault", false);
		_id = getIntent().getLongExtra("_id", 0);

		findView();
		setListener();
		dbadapter = new DBAdapter(this);

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		// Each menu item maps to one action below; the listener returns true for every item,
		// including unknown ids.
		toolbar.inflateMenu(R.menu.entrylist_menu);
		toolbar.setNavigationIcon(R.mipmap.ic_launcher);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch(item.getItemId()) {
				case R.id.settings:
					showSettings();
					break;
				case R.id.reload:
					checkUpdate();
					break;
				case R.id.allread:
					allReadEntry();
					break;
				case R.id.delete:
					deleteChannel();
					break;
				default:
					break;
				}
				return true;
			}
		});

		setAd();

	}

	private void findView() {
		this.lvEntrylist = (ListView)this.findViewById(R.id.lvEntrylist);
		this.btn_back = (Button)findViewById(R.id.btn_back);
	}

	private void setListener() {
		// Tap and long tap open the entry in opposite ways depending on the "appDefault" setting
		this.lvEntrylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Saved before leaving, because the reload in onResume rebuilds the adapter and
				// would otherwise reset the scroll.
				clickPosition = lvEntrylist.getFirstVisiblePosition();
				if(pref.getBoolean("appDefault", false)) {
					dispEntryByOther(position);
				} else {
					dispEntry(position);
				}
			}
		});
		this.lvEntrylist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				clickPosition = lvEntrylist.getFirstVisiblePosition();
				if(pref.getBoolean("appDefault", false)) {
					dispEntry(position);
				} else {
					dispEntryByOther(position);
				}
				return true;
			}
		});

		btn_back.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		adView.resume();
		dispEntryList();
		// Cancels whatever notification uses this channel's id, so for example channel 7 clears
		// notification 7 when its list is opened.
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nm.cancel((int)_id);
	}

	/**
	 * Rebuilds list from the database each time; if no channel row matches _id, the activity
	 * finishes instead of showing anything.
	 */
	private void dispEntryList() {
		list.clear();
		dbadapter.open();
		cInfo = dbadapter.getChannelById(_id);
		if(cInfo == null) {
			finish();
		} else {
			Cursor c = dbadapter.getAllEntryByChannel(_id);
			// An empty cursor leaves list empty, and the new adapter below still replaces the old
			// one, so stale rows disappear.
			if(c.moveToFirst()) {
				EntryInfo eInfo = null;
				do {
					eInfo = new EntryInfo();
					eInfo._id = c.getLong(c.getColumnIndex("_id"));
					eInfo.date = c.getString(c.getColumnIndex("date"));
					eInfo.time = c.getString(c.getColumnIndex("time"));
					eInfo.videoid = c.getString(c.getColumnIndex("videoid"));
					eInfo.entryurl = c.getString(c.getColumnIndex("entryurl"));
					eInfo.title = c.getString(c.getColumnIndex("title"));
					eInfo.description = c.getString(c.getColumnIndex("description"));
					eInfo.thumbnail_url = c.getString(c.getColumnIndex("thumbnail_url"));
					eInfo.readflg = c.getInt(c.getColumnIndex("readflg"));
					list.add(eInfo);
				} while(c.moveToNext());
			}
			c.close();

			// A fresh adapter is created over the same list on every reload rather than reusing
			// the previous one.
			this.adapter = new EntryListAdapter(getApplicationContext(), list);
			lvEntrylist.setAdapter(adapter);
			if(this.adapter != null) {
				this.adapter.notifyDataSetChanged();
			}
			lvEntrylist.setSelection(clickPosition);
			toolbar.setTitle(cInfo.title);
			// lastupdate is the "yyyy/MM/dd HH:mm" string written by checkFeed.
			toolbar.setSubtitle(getString(R.string.lbl_lastupdate) + cInfo.lastupdate);
		}
		dbadapter.close();
	}

	/**
	 * Marks the entry read before leaving, so the reload in onResume shows it as read, then plays
	 * it in MyPlayer by video id.
	 */
	private void dispEntry(int pos) {
		dbadapter.open();
		dbadapter.setEntryIsRead(list.get(pos)._id, list.get(pos).videoid);
		dbadapter.close();
		Intent intent = new Intent(EntryList.this, MyPlayer.class);
		intent.putExtra("videoId", list.get(pos).videoid);
		startActivity(intent);
	}

	/**
	 * Same read marking, but hands entryurl to whichever app handles ACTION_VIEW for that URL.
	 */
	private void dispEntryByOther(int pos) {
		dbadapter.open();
		dbadapter.setEntryIsRead(list.get(pos)._id, list.get(pos).videoid);
		dbadapter.close();
		// インテントを作成
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(list.get(pos).entryurl));
		startActivity(intent);
	}

	private void showSettings() {
		Intent intent = new Intent(EntryList.this, ChannelConfig.class);
		intent.putExtra("_id", _id);
		startActivity(intent);
	}

	/**
	 * Reloads right after the update so the rows switch to read colours at once.
	 */
	private void allReadEntry() {
		dbadapter.open();
		dbadapter.setEntryIsAllRead(_id);
		dbadapter.close();
		dispEntryList();
	}

	private void deleteChannel() {
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.lbl_channel_delete))
		.setMessage(getString(R.string.msg_delete_q))
		.setCancelable(false)
		.setIcon(R.mipmap.ic_launcher)
		.setPositiveButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean result = false;
				dbadapter.open();
				// Channel and entry deletion share one transaction; commit is reached only when
				// the channel delete removed at least one row and the entry delete did not return
				// a negative count, so a channel with zero entries still succeeds.
				dbadapter.beginTransaction();
				if(dbadapter.deleteChannel(_id) > 0) {
					if(dbadapter.deleteAllEntry(_id) >= 0) {
						result = true;
						dbadapter.commit();
					}
				} else {
					MyUtils.alertOK(EntryList.this, getString(R.string.msg_delete_fail));
				}
				dbadapter.endTransaction();
				dbadapter.close();
				// The alarm is cancelled and the screen closed only after a committed delete; on
				// failure the user stays here.
				if(result) {
					// アラームのキャンセル
					MyAlarmManager mam = new MyAlarmManager(EntryList.this);
					mam.cancelAlarm((int)_id);
					// 画面の終了
					exit();
				}
				dialog.cancel();
			}
		})
		.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.show();
	}

	/**
	 * Runs on the worker thread; cInfo comes from the last dispEntryList, and when it is null
	 * nothing is checked.
	 */
	private void execSearch() {
		// Its own connection: dispEntryList on the UI thread (onResume) closes the shared one.
		DBAdapter dbadapter = new DBAdapter(this);
		dbadapter.open();
		if(cInfo != null) {
			checkFeed(this, dbadapter, cInfo);
		}
		dbadapter.close();
	}

	/**
	 * Stores the feed's new entries for the channel, keeps the newest 30 and updates lastupdate and
	 * the check start; dbadapter must be open. Also run by MyAlarmReceiver. Returns how many
	 * entries were new.
	 */
	static int checkFeed(Context context, DBAdapter dbadapter, ChannelInfo cInfo) {
		int newCount = 0;
		// Constructing FeedManager downloads the feed and blocks the calling thread until it
		// arrives, so callers must not be on the UI thread.
		FeedManager fm = new FeedManager(context, cInfo.channel_id);
		if(fm.parseEntryInfo()) {
			List<EntryInfo> entryList = fm.getEntryList();
			// One EntryInfo is refilled for every feed item, its _id holding the channel row id
			// rather than an entry id.
			EntryInfo eInfo = new EntryInfo();
			for(int i = 0; i < entryList.size(); i++) {
				eInfo._id = cInfo._id;
				eInfo.date = entryList.get(i).date;
				eInfo.time = entryList.get(i).time;
				eInfo.videoid = entryList.get(i).videoid;
				eInfo.entryurl = entryList.get(i).entryurl;
				eInfo.title = entryList.get(i).title;
				eInfo.description = entryList.get(i).description;
				eInfo.thumbnail_url = entryList.get(i).thumbnail_url;
				// Items already stored for this channel, matched by video id, are skipped; for
				// example a feed of 15 items with 12 known gives newCount 3.
				if(!dbadapter.isEntryExists(cInfo._id, eInfo.videoid)) {
					if(dbadapter.addEntry(eInfo) > 0) {
						newCount++;
					}
				}
			}
		}
		// Pruning runs only when something was added.
		if(newCount > 0) {
			dbadapter.deleteEntry(cInfo._id);
		}
		Calendar cal = Calendar.getInstance();
		cInfo.checkstart_min = cal.get(Calendar.MINUTE);
		cInfo.checkstart_sec = cal.get(Calendar.SECOND);
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		cInfo.lastupdate = sdf.format(date);
		// Runs even when download or parsing failed, so lastupdate and the check start still move
		// to now.
		dbadapter.updateChannel(cInfo);
		return newCount;
	}

	private void checkUpdate() {
		// Locks the current orientation while the check runs so a rotation does not recreate the
		// activity under the dialog; every way out of the dialog resets it to UNSPECIFIED.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		pdialog = new ProgressDialog(this);
		pdialog.setTitle(getString(R.string.lbl_checkupdate));
		pdialog.setMessage(getString(R.string.msg_loading));
		// Not cancelable by the back key; only the Cancel button below ends the dialog early.
		pdialog.setCancelable(false);
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The worker keeps running; clearing thread only stops handler from dismissing a
				// dialog that belongs to a newer check.
				thread = null;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		});
		pdialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel() also fires the OnCancelListener above, which clears thread.
				dialog.cancel();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		});
		pdialog.show();

		thread = new Thread(this);
		thread.start();
	}

	// Runs on the UI thread once the background update check has finished; msg.obj is its thread
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MyAlarmManager mam = new MyAlarmManager(EntryList.this);
			// Runs for every finished check, cancelled or not, so the alarm is re-added and the
			// list refreshed either way.
			mam.addAlarm(_id);
			dispEntryList();
			lvEntrylist.setSelection(0);
			// A cancelled check's dialog is gone already; the dialog now shown belongs to a newer one.
			if(msg.obj == thread) {
				pdialog.dismiss();
				pdialog = null;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}
	};

	@Override
	public void run() {
		execSearch();
		// Passing the thread as msg.obj is what lets handler tell whether this check still owns
		// the dialog.
		handler.sendMessage(handler.obtainMessage(0, Thread.currentThread()));
	}

	/**
	 * Both ads are requested at creation so the interstitial has time to load before exit() asks
	 * for it.
	 */
	private void setAd() {
		adView = (AdView)findViewById(R.id.adView);
		adView.loadAd(MyUtils.adRequest());

		interAd = new InterstitialAd(this);
		interAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		interAd.loadAd(MyUtils.adRequest());
	}

	/**
	 * nextInt(4) returns 0 to 3, so a loaded interstitial appears on about one exit in four; an
	 * unloaded one is never shown.
	 */
	public void displayInterstitial() {
		if(interAd.isLoaded()) {
			Random rnd = new Random();
			if(rnd.nextInt(4) == 0) {	// 1/4
				interAd.show();
			}
		}
	}

	@Override
	public void onPause() {
		// Saved here as well as on tap so any return to this screen restores the scroll.
		clickPosition = lvEntrylist.getFirstVisiblePosition();
		adView.pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_back:
			exit();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void exit() {
		displayInterstitial();
		finish();
	}
}
