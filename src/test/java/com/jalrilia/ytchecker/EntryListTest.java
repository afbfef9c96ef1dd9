/*
 * Robolectric tests of EntryList, the per-channel entry screen, with the server started and
 * stopped through TestUtil around each test. They cover the newest-thirty list with unread and
 * read colours, marking all read, deleting a channel along with its entries and alarm, a manual
 * check that stores new entries and trims back to thirty, checks that keep going through a pause
 * and resume or after an earlier check is cancelled, and opening an entry in MyPlayer or in
 * another app. The helper open builds the screen with the channel's "_id" extra, and menu fires a
 * toolbar item directly.
 */
package com.jalrilia.ytchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EntryListTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestUtil.startServer();
	}

	@After
	public void tearDown() {
		TestUtil.stopServer();
	}

	private EntryList open(long id) {
		ActivityController<EntryList> c = Robolectric.buildActivity(EntryList.class,
				new Intent(context, EntryList.class).putExtra("_id", id));
		// setup runs create, start and resume, so the list is filled and laid out before the
		// activity is returned.
		return c.setup().get();
	}

	private static void menu(EntryList a, int id) {
		((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
	}

	/**
	 * Reads unreadcount from the first channel row; each test registers one channel, so that row
	 * is the one under test. Returns -1 when there is no channel.
	 */
	private static int unread(long id) {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		Cursor c = db.getAllChannel();
		int n = c.moveToFirst() ? c.getInt(c.getColumnIndex("unreadcount")) : -1;
		db.close();
		return n;
	}

	@Test
	public void showsNewestThirtyWithUnreadMarked() {
		long id = TestUtil.addChannel(context, "UCx", "Cats", 35);
		// Of 35 entries named by index, e33 is marked read, so the second row shown is a read one.
		new DBAdapter(context).open().setEntryIsRead(id, "UCxe33");
		EntryList a = open(id);
		ListView lv = a.findViewById(R.id.lvEntrylist);
		// Only the newest 30 are shown: of e0 to e34 that is e34 down to e5, as the next two
		// asserts check.
		assertEquals(30, lv.getAdapter().getCount());
		// The list must already be laid out with some height.
		assertTrue(lv.getHeight() > 0);
		assertEquals("UCxe34", ((EntryInfo) lv.getAdapter().getItem(0)).videoid);
		assertEquals("UCxe5", ((EntryInfo) lv.getAdapter().getItem(29)).videoid);
		int black = context.getColor(R.color.black);
		View unreadRow = lv.getAdapter().getView(0, null, lv);
		View readRow = lv.getAdapter().getView(1, null, lv);
		// Unread rows use black and read rows gray.
		assertEquals(black, ((TextView) unreadRow.findViewById(R.id.tvEntrydesc)).getCurrentTextColor());
		assertEquals(context.getColor(R.color.gray),
				((TextView) readRow.findViewById(R.id.tvEntrydesc)).getCurrentTextColor());
		Toolbar toolbar = a.findViewById(R.id.toolbar);
		assertEquals("Cats", toolbar.getTitle());
		assertTrue(toolbar.getSubtitle().toString().startsWith(context.getString(R.string.lbl_lastupdate)));
		a.findViewById(R.id.btn_back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void marksAllRead() {
		long id = TestUtil.addChannel(context, "UCx", "Cats", 3);
		EntryList a = open(id);
		menu(a, R.id.allread);
		assertEquals(0, unread(id));
		ListView lv = a.findViewById(R.id.lvEntrylist);
		assertEquals(0, ((EntryInfo) lv.getAdapter().getItem(0)).readflg);
	}

	@Test
	public void deletesChannelWithEntriesAndAlarm() {
		long id = TestUtil.addChannel(context, "UCx", "Cats", 3);
		// An alarm is set first so the delete can be shown to cancel it.
		new MyAlarmManager(context).addAlarm(id);
		EntryList a = open(id);
		menu(a, R.id.delete);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the confirmation before the database and alarms are checked.
		shadowOf(Looper.getMainLooper()).idle();
		DBAdapter db = new DBAdapter(context).open();
		assertNull(db.getChannelById(id));
		assertFalse(db.getAllEntryByChannel(id).moveToFirst());
		assertTrue(shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
		assertTrue(a.isFinishing());
	}

	@Test
	public void checkNowStoresNewEntriesAndKeepsThirty() throws Exception {
		// The channel starts with exactly 30 stored entries, so anything new forces a trim.
		long id = TestUtil.addChannel(context, TestUtil.COOKING, "Cooking", 30);
		EntryList a = open(id);
		TestUtil.addVideo("vidCookNew", TestUtil.COOKING, "2026-12-10T09:00:00+00:00");
		menu(a, R.id.reload);
		ListView lv = a.findViewById(R.id.lvEntrylist);
		// The check runs off the main thread, so the test polls until the new video heads the
		// list.
		TestUtil.waitFor(() -> ((EntryInfo) lv.getAdapter().getItem(0)).videoid.equals("vidCookNew"));
		DBAdapter db = new DBAdapter(context).open();
		// Still 30 after new videos arrive, so the oldest must go: e2 is dropped while e3 remains.
		assertEquals(30, db.getAllEntryByChannel(id).getCount());
		assertTrue(db.isEntryExists(id, "vidCook0001"));
		assertFalse(db.isEntryExists(id, TestUtil.COOKING + "e2"));
		assertTrue(db.isEntryExists(id, TestUtil.COOKING + "e3"));
		String lastupdate = db.getChannelById(id).lastupdate;
		// The last update is stored in the form "yyyy/MM/dd HH:mm" and shown at the end of the
		// subtitle.
		assertTrue(lastupdate.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getSubtitle().toString().endsWith(lastupdate));
		// After a manual check the channel must have exactly one scheduled alarm.
		assertEquals(1, shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
	}

	@Test
	public void checkGoesOnWhenTheScreenResumesMeanwhile() throws Exception {
		long id = TestUtil.addChannel(context, TestUtil.COOKING, "Cooking", 1);
		ActivityController<EntryList> c = Robolectric.buildActivity(EntryList.class,
				new Intent(context, EntryList.class).putExtra("_id", id)).setup();
		EntryList a = c.get();
		// The pause and resume run while the check started from the menu is under way; the check
		// must still finish, close its progress dialog and show the 3 entries.
		TestUtil.startWorker(a, () -> menu(a, R.id.reload), () -> c.pause().resume()).join();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
		assertEquals(3, ((ListView) a.findViewById(R.id.lvEntrylist)).getAdapter().getCount());
	}

	@Test
	@Config(qualifiers = "land")
	public void checkLocksOrientationAndCancelLeavesTheNextCheckAlone() throws Exception {
		EntryList a = open(TestUtil.addChannel(context, TestUtil.COOKING, "Cooking", 1));
		TestUtil.startWorker(a, () -> menu(a, R.id.reload), () -> {
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, a.getRequestedOrientation());
			// Cancels the first check's progress dialog while that check is running.
			TestUtil.cancelProgress();
		}).join();
		menu(a, R.id.reload);
		// The second check's dialog must close on its own, and the orientation must be unlocked
		// afterwards, so cancelling the first check left the second unaffected.
		ProgressDialog second = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
		((Thread) TestUtil.field(a, "thread")).join();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(second.isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
	}

	@Test
	public void opensEntryInPlayerOrOtherAppAndMarksRead() {
		long id = TestUtil.addChannel(context, "UCx", "Cats", 2);
		EntryList a = open(id);
		ListView lv = a.findViewById(R.id.lvEntrylist);
		// By default the newest row, UCxe1, opens in MyPlayer and the unread count drops from 2 to
		// 1.
		lv.performItemClick(null, 0, 0);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(MyPlayer.class.getName(), started.getComponent().getClassName());
		assertEquals("UCxe1", started.getStringExtra("videoId"));
		assertEquals(1, unread(id));

		context.getSharedPreferences("ytchecker", Context.MODE_PRIVATE).edit()
				.putBoolean("appDefault", true).commit();
		// With appDefault on, the row opens as a view intent for the video's watch page.
		lv.performItemClick(null, 1, 0);
		started = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://www.youtube.com/watch?v=UCxe0", started.getDataString());
		assertEquals(0, unread(id));
		// A long click opens MyPlayer even while appDefault is on.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		assertEquals(MyPlayer.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
