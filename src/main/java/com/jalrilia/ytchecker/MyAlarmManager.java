package com.jalrilia.ytchecker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Sets and cancels each channel's repeating check, which fires MyAlarmReceiver. The alarm is
 * keyed by the channel's _id cast to int.
 */
public class MyAlarmManager implements MyConst {
	private Context context;
	private AlarmManager am;

	public MyAlarmManager(Context context) {
		this.context = context;
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Repeats every checkinterval minutes, first at the next such step after the channel's check
	 * start minute and second. An earlier alarm of the channel is replaced.
	 */
	public void addAlarm(long _id) {
		DBAdapter dbadapter = new DBAdapter(context);
		dbadapter.open();
		ChannelInfo cInfo = dbadapter.getChannelById(_id);
		dbadapter.close();
		if (cInfo == null) {
			return;
		}
		long now = System.currentTimeMillis();
		long interval = cInfo.checkinterval * 60 * 1000;
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MINUTE, (int) cInfo.checkstart_min);
		cal.set(Calendar.SECOND, (int) cInfo.checkstart_sec);
		cal.set(Calendar.MILLISECOND, 0);
		if (cal.getTimeInMillis() > now) {
			cal.add(Calendar.HOUR_OF_DAY, -1);
		}
		long first = cal.getTimeInMillis() + interval;
		while (first <= now) {
			first += interval;
		}
		am.setRepeating(AlarmManager.RTC_WAKEUP, first, interval, pendingIntent((int) _id));
	}

	public void cancelAlarm(int _id) {
		am.cancel(pendingIntent(_id));
	}

	private PendingIntent pendingIntent(int _id) {
		Intent intent = new Intent(context, MyAlarmReceiver.class);
		intent.putExtra("_id", (long) _id);
		return PendingIntent.getBroadcast(context, _id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
