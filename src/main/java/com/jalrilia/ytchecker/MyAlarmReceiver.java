/*
 * Handles each channel's alarm broadcast: it reads the "_id" extra, loads the channel, and runs
 * EntryList.checkFeed on a new thread while goAsync keeps the broadcast open. When the check
 * reports new entries and the channel's notification flag is "1", it posts a notification that
 * opens EntryList for that channel. Vibration is chosen by picking either the "vibrate" or the
 * "silent" notification channel according to the channel's vibrate flag.
 */
package com.jalrilia.ytchecker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by MyAlarmManager: checks the channel's feed off the main thread and, when new entries
 * came and the channel's notification is "1", notifies under the channel's id.
 */
public class MyAlarmReceiver extends BroadcastReceiver implements MyConst {

	@Override
	public void onReceive(final Context context, Intent intent) {
		final long _id = intent.getLongExtra("_id", 0);
		// goAsync lets the network and database work outlive onReceive; finish is called once
		// check returns.
		final PendingResult result = goAsync();
		new Thread(new Runnable() {
			@Override
			public void run() {
				check(context, _id);
				result.finish();
			}
		}).start();
	}

	private void check(Context context, long _id) {
		DBAdapter dbadapter = new DBAdapter(context);
		dbadapter.open();
		ChannelInfo cInfo = dbadapter.getChannelById(_id);
		// A channel that no longer exists counts as zero new entries, so newCount above 0 also
		// means cInfo was found, which the condition below relies on.
		int newCount = (cInfo == null) ? 0 : EntryList.checkFeed(context, dbadapter, cInfo);
		dbadapter.close();
		// The count test comes first, so the notification field is read only for a channel that
		// was loaded.
		if (newCount > 0 && cInfo.notification.equals("1")) {
			notify(context, cInfo, newCount);
		}
	}

	private void notify(Context context, ChannelInfo cInfo, int newCount) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Vibration belongs to the notification channel, so there is one with and one without.
		boolean vibrate = cInfo.vibrate.equals("1");
		String channelId = vibrate ? "vibrate" : "silent";
		NotificationChannel channel = new NotificationChannel(channelId,
				context.getString(vibrate ? R.string.lbl_vibration : R.string.lbl_notification),
				NotificationManager.IMPORTANCE_DEFAULT);
		channel.enableVibration(vibrate);
		// Created on every notify; for an id that already exists the platform keeps the channel as
		// first created.
		nm.createNotificationChannel(channel);

		Intent intent = new Intent(context, EntryList.class);
		intent.putExtra("_id", cInfo._id);
		// Using the channel id as request code gives each channel its own PendingIntent;
		// FLAG_UPDATE_CURRENT refreshes its extras.
		PendingIntent pi = PendingIntent.getActivity(context, (int) cInfo._id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context, channelId)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(cInfo.title)
				.setContentText(context.getString(R.string.msg_new_entries, newCount))
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
		// Keyed by the channel id, so a later check replaces the channel's earlier notification.
		nm.notify((int) cInfo._id, notification);
	}
}
