/*
 * Tests registering a channel from a video URL against a local VideoServer that is restarted for
 * each test on a fresh copy of the sample data. submit() fills in and sends the form, and
 * outcome() keeps idling the main looper until a toast or a final alert appears, then returns its
 * text. The tests cover success with its alarm, duplicates, a registration cancelled mid-download
 * and then retried, error messages, pasting, shared text, the accepted URL forms and feed parsing.
 */
package com.jalrilia.ytchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistChannelTest {
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestUtil.startServer();
	}

	@After
	public void tearDown() {
		TestUtil.stopServer();
	}

	private RegistChannelFromUrl screen() {
		return Robolectric.buildActivity(RegistChannelFromUrl.class).setup().get();
	}

	/** Types the URL, presses OK and waits for the outcome: a toast or an alert. */
	private static String submit(RegistChannelFromUrl a, String url) throws Exception {
		// Clearing both shadows first means a toast or dialog left by an earlier submit is not
		// read as this one's outcome.
		ShadowToast.reset();
		ShadowAlertDialog.reset();
		((EditText) a.findViewById(R.id.edUrl)).setText(url);
		a.findViewById(R.id.btn_ok).performClick();
		return outcome();
	}

	private static String outcome() throws Exception {
		// Reads as toast || (alert && not a progress dialog): ProgressDialog is itself an
		// AlertDialog shown while the work runs, so it must not end the wait.
		TestUtil.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
				|| ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// If a toast and an alert both exist, the toast's text is returned.
		return ShadowToast.getTextOfLatestToast() != null ? ShadowToast.getTextOfLatestToast()
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void registersChannelWithEntriesAndAlarm() throws Exception {
		RegistChannelFromUrl a = screen();
		String url = "https://www.youtube.com/watch?v=vidCook0001";
		assertEquals(context.getString(R.string.msg_regist_complete), submit(a, url));
		assertTrue(a.isFinishing());
		DBAdapter db = new DBAdapter(context).open();
		// The first channel stored in this test's database gets _id 1.
		ChannelInfo c = db.getChannelById(1);
		assertEquals("Sample Cooking", c.title);
		assertEquals(2, db.getAllEntryByChannel(1).getCount());
		db.close();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class))
				.getScheduledAlarms().get(0);
		// The registration schedules a repeating alarm every 60 * 60 * 1000 = 3,600,000 ms, one
		// hour.
		assertEquals(60 * 60 * 1000, alarm.getIntervalMs());

		// The same URL sent from a new screen is refused as a duplicate.
		assertEquals(context.getString(R.string.msg_duplicate), submit(screen(), url));
	}

	@Test
	public void cancelledRegistrationStoresNothingAndRetryWorks() throws Exception {
		RegistChannelFromUrl a = screen();
		EditText edUrl = a.findViewById(R.id.edUrl);
		edUrl.setText("https://youtu.be/vidTrip0001");
		// Holding the executor's lock keeps the first worker from starting its download. Meanwhile
		// the progress dialog is cancelled and a second URL is sent.
		TestUtil.startWorker(a, () -> a.findViewById(R.id.btn_ok).performClick(), () -> {
			TestUtil.cancelProgress();
			edUrl.setText("https://youtu.be/vidCook0001");
			a.findViewById(R.id.btn_ok).performClick();
		}).join();
		((Thread) TestUtil.field(a, "thread")).join();
		assertEquals(context.getString(R.string.msg_regist_complete), outcome());
		DBAdapter db = new DBAdapter(context).open();
		// The travel channel from the cancelled attempt must not be stored.
		assertFalse(db.isChannelExists("UCsampleChannel0000000002"));
		// _id 1 belongs to the cooking channel from the retry, with its two entries.
		assertEquals(2, db.getAllEntryByChannel(1).getCount());
		// Only the completed registration leaves an alarm.
		assertEquals(1, shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
	}

	@Test
	public void errorsAreShown() throws Exception {
		RegistChannelFromUrl a = screen();
		// The server has no row for this id, so it returns an empty items list and registration
		// fails while the screen stays open.
		assertEquals(context.getString(R.string.msg_regist_error),
				submit(a, "https://www.youtube.com/watch?v=noSuchVideo"));
		assertFalse(a.isFinishing());
		assertEquals(context.getString(R.string.msg_input_url), submit(a, ""));
		ShadowToast.reset();
		// The clipboard is still empty here, so pasting gives a toast instead of text.
		a.findViewById(R.id.btn_paste).performClick();
		assertEquals(context.getString(R.string.msg_cannot_paste), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pastesAndTakesSharedText() throws Exception {
		RegistChannelFromUrl a = screen();
		context.getSystemService(ClipboardManager.class)
				.setPrimaryClip(ClipData.newPlainText("url", "https://youtu.be/vidTrip0001"));
		a.findViewById(R.id.btn_paste).performClick();
		assertEquals("https://youtu.be/vidTrip0001",
				((EditText) a.findViewById(R.id.edUrl)).getText().toString());

		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "https://youtu.be/vidTrip0001");
		// A shared text/plain intent starts registration during setup, with no OK click.
		Robolectric.buildActivity(RegistChannelFromUrl.class, send).setup();
		assertEquals(context.getString(R.string.msg_regist_complete), outcome());
		assertEquals("Sample Travel", new DBAdapter(context).open().getChannelById(1).title);
	}

	@Test
	public void videoIdIsTakenFromEachUrlForm() {
		// The three forms are watch?v= with an extra parameter, the youtu.be short link and the
		// /v/ path; each must lead to the same channel.
		for (String url : new String[] {"https://www.youtube.com/watch?v=vidTrip0001&t=5",
				"https://youtu.be/vidTrip0001", "https://www.youtube.com/v/vidTrip0001"}) {
			ChannelManager cm = new ChannelManager(context, url);
			assertTrue(url, cm.parseChannelInfo());
			assertEquals("UCsampleChannel0000000002", cm.getChannelInfo().channel_id);
		}
	}

	@Test
	public void feedEntryWithEmptyDescription() {
		FeedManager fm = new FeedManager(context, TestUtil.COOKING);
		assertTrue(fm.parseEntryInfo());
		// Index 0 is vidCook0002 because the server lists videos newest first.
		EntryInfo newest = fm.getEntryList().get(0);
		assertEquals("vidCook0002", newest.videoid);
		assertEquals("", newest.description);
		assertEquals("https://www.youtube.com/watch?v=vidCook0002", newest.entryurl);
		// For an unknown channel the server answers 404, so parsing fails.
		assertFalse(new FeedManager(context, "UCunknown").parseEntryInfo());
	}
}
