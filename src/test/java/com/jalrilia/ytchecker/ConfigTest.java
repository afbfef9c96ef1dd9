/*
 * Robolectric tests of the two settings screens. ChannelConfig is expected to write each change to
 * the database at once, and an interval change must also reschedule the channel's alarm.
 * CategoryConfig adds, renames and deletes categories and toggles the app-wide "autoReturn" and
 * "appDefault" preferences. The helpers dialog, press and type idle the main looper before reading
 * the latest dialog, so work posted by a click has run before the next step inspects or taps it.
 */
package com.jalrilia.ytchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	private final Application context = RuntimeEnvironment.getApplication();

	private static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the most recently shown dialog, which after a click is the one that click
		// opened.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(String text) {
		((EditText) dialog().findViewById(R.id.edMemo)).setText(text);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void channelSettingsAreSavedAtOnce() {
		long id = TestUtil.addChannel(context, "UCx", "Cats", 1);
		DBAdapter db = new DBAdapter(context).open();
		CategoryInfo music = new CategoryInfo();
		music.category_name = "Music";
		long musicId = db.addCategory(music);
		ChannelConfig a = Robolectric.buildActivity(ChannelConfig.class,
				new Intent(context, ChannelConfig.class).putExtra("_id", id)).setup().get();
		// A new channel starts without a category, shown as "All", and with an interval label of
		// "1 hour".
		assertEquals("All", ((TextView) a.findViewById(R.id.tvCategory)).getText().toString());
		assertEquals("1 hour", ((TextView) a.findViewById(R.id.tvCheckInterval)).getText().toString());

		a.findViewById(R.id.llCategory).performClick();
		// Item 1 is the first real category after "All", here Music.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(musicId, db.getChannelById(id).category_id);
		assertEquals("Music", ((TextView) a.findViewById(R.id.tvCategory)).getText().toString());

		a.findViewById(R.id.llCheckInterval).performClick();
		// Item 0 of the interval list must store 10 minutes, and the scheduled alarm's interval
		// must follow it.
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(10, db.getChannelById(id).checkinterval);
		assertEquals(10 * 60 * 1000, shadowOf(context.getSystemService(AlarmManager.class))
				.getScheduledAlarms().get(0).getIntervalMs());

		// Tapping the row, not the checkbox, toggles vibrate to "1".
		a.findViewById(R.id.llVibration).performClick();
		assertEquals("1", db.getChannelById(id).vibrate);
		a.findViewById(R.id.cbNotification).performClick();
		assertEquals("0", db.getChannelById(id).notification);
		// With notifications off, the vibration checkbox must stop taking clicks.
		assertFalse(a.findViewById(R.id.cbVibration).isClickable());
		db.close();
	}

	@Test
	public void categoriesAndSwitches() {
		long id = TestUtil.addChannel(context, "UCx", "Cats", 1);
		CategoryConfig a = Robolectric.buildActivity(CategoryConfig.class).setup().get();
		ListView lv = a.findViewById(R.id.lvCategorylist);
		a.findViewById(R.id.llAddPackage).performClick();
		type("Music");
		a.findViewById(R.id.llAddPackage).performClick();
		// A second "Music" must be refused with msg_duplicate, leaving one category.
		type("Music");
		assertEquals(context.getString(R.string.msg_duplicate), shadowOf(dialog()).getMessage());
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Music", ((TextView) lv.getAdapter().getView(0, null, lv)).getText().toString());

		DBAdapter db = new DBAdapter(context).open();
		ChannelInfo c = db.getChannelById(id);
		// The channel is put in the category so that the later delete can be shown to reset it.
		c.category_id = ((CategoryInfo) lv.getAdapter().getItem(0)).category_id;
		db.updateChannel(c);
		// Tapping a category opens a dialog whose positive button leads to the rename text dialog,
		// where "Songs" is typed.
		lv.performItemClick(null, 0, 0);
		press(AlertDialog.BUTTON_POSITIVE);
		type("Songs");
		assertEquals("Songs", db.getCategoryById(c.category_id).category_name);

		lv.performItemClick(null, 0, 0);
		// Neutral asks to delete the category and positive confirms.
		press(AlertDialog.BUTTON_NEUTRAL);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, lv.getAdapter().getCount());
		// Deleting the category moves its channel back to category 0.
		assertEquals(0, db.getChannelById(id).category_id);
		db.close();

		SharedPreferences pref = context.getSharedPreferences("ytchecker", Context.MODE_PRIVATE);
		// The autoReturn box starts checked, matching its default of true.
		assertTrue(((android.widget.CheckBox) a.findViewById(R.id.cbAutoReturn)).isChecked());
		a.findViewById(R.id.cbAutoReturn).performClick();
		// appDefault is toggled by tapping its row rather than the checkbox.
		a.findViewById(R.id.llAppDefault).performClick();
		assertFalse(pref.getBoolean("autoReturn", true));
		assertTrue(pref.getBoolean("appDefault", false));
	}
}
