/*
 * Robolectric tests of the alarm path. setUp starts the server through TestUtil, registers one
 * channel and schedules its alarm with MyAlarmManager; each test then fires that alarm through the
 * shadow AlarmManager and inspects the posted notification. The helper fire waits on the database
 * because the receiver does its work on its own thread. The tests cover the interval and first
 * trigger time, the notification's text and tap target, and how the notification and vibrate flags
 * take effect.
 */
package com.jalrilia.ytchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
	private final ShadowNotificationManager notifications =
			shadowOf(context.getSystemService(NotificationManager.class));
	private long id;

	@Before
	public void setUp() throws Exception {
		TestUtil.startServer();
		id = TestUtil.addChannel(context, TestUtil.COOKING, "Cooking", 0);
		new MyAlarmManager(context).addAlarm(id);
	}

	@After
	public void tearDown() {
		TestUtil.stopServer();
	}

	/** Fires the channel's alarm and waits until the check has stored the video. */
	private void fire(String videoId) throws Exception {
		// Only one channel is registered, so index 0 is its alarm.
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		DBAdapter db = new DBAdapter(context).open();
		// Polls until the receiver's thread has stored the expected video.
		TestUtil.waitFor(() -> db.isEntryExists(id, videoId));
		db.close();
		// Gives the thread time to post the notification after storing, then runs whatever it
		// queued on the main looper.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean vibrates() {
		// Vibration is a property of the notification channel, so the channel the notification was
		// posted on is looked up.
		return context.getSystemService(NotificationManager.class).getNotificationChannel(
				notifications.getNotification((int) id).getChannelId()).shouldVibrate();
	}

	@Test
	public void alarmChecksChannelAndNotifies() throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(1, alarms.getScheduledAlarms().size());
		// With a one-hour interval, and addAlarm adding whole intervals until it passes now, the
		// first trigger must fall in the hour after now.
		assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
		assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60 * 60 * 1000);

		fire("vidCook0002");
		Notification n = notifications.getNotification((int) id);
		assertEquals("Cooking", n.extras.getString(Notification.EXTRA_TITLE));
		// The text must be msg_new_entries formatted with a count of 2.
		assertEquals(context.getString(R.string.msg_new_entries, 2), n.extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(EntryList.class.getName(), open.getComponent().getClassName());
		// Opening EntryList from the notification's own intent is expected to clear the
		// notification.
		Robolectric.buildActivity(EntryList.class, open).setup();
		assertEquals(0, notifications.size());
	}

	@Test
	public void notificationAndVibrationFollowChannelSettings() throws Exception {
		DBAdapter db = new DBAdapter(context).open();
		ChannelInfo c = db.getChannelById(id);
		// With notification "0" the check still stores the video that fire waits for, but posts
		// nothing.
		c.notification = "0";
		db.updateChannel(c);
		fire("vidCook0002");
		assertEquals(0, notifications.size());

		c = db.getChannelById(id);
		c.notification = "1";
		db.updateChannel(c);
		// A newer video is added so the next check finds something new; otherwise newCount would
		// be 0 and no notification would follow.
		TestUtil.addVideo("vidCookNew", TestUtil.COOKING, "2026-12-10T09:00:00+00:00");
		fire("vidCookNew");
		assertFalse(vibrates());

		c = db.getChannelById(id);
		c.vibrate = "1";
		db.updateChannel(c);
		db.close();
		TestUtil.addVideo("vidCookNew2", TestUtil.COOKING, "2026-12-11T09:00:00+00:00");
		fire("vidCookNew2");
		assertTrue(vibrates());
	}
}
