/*
 * Robolectric test of the launcher list: it registers two channels, puts one in a new category,
 * then drives the list, the category dialog, a row click and the toolbar menu. The helper rows
 * renders every adapter row as "title:unread" joined by spaces, so one string comparison covers
 * order, filtering and counts. The helper menu fires a toolbar item and returns the activity it
 * started, if any.
 */
package com.jalrilia.ytchecker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {
	private final Application context = RuntimeEnvironment.getApplication();

	private static String rows(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// A null convertView forces a fresh row for each position.
			View row = lv.getAdapter().getView(i, null, lv);
			sb.append(((TextView) row.findViewById(R.id.tvChannelTitle)).getText()).append(':')
					.append(((TextView) row.findViewById(R.id.tvUnreadCount)).getText()).append(' ');
		}
		return sb.toString().trim();
	}

	private static Intent menu(ChannelList a, int id) {
		((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void listsChannelsByCategoryAndOpensThem() {
		TestUtil.addChannel(context, "UCa", "Cats", 2);
		long dogs = TestUtil.addChannel(context, "UCd", "Dogs", 3);
		DBAdapter db = new DBAdapter(context).open();
		CategoryInfo pets = new CategoryInfo();
		pets.category_name = "Pets";
		ChannelInfo c = db.getChannelById(dogs);
		// The id returned by addCategory becomes Dogs' category.
		c.category_id = db.addCategory(pets);
		db.updateChannel(c);
		db.close();

		ActivityController<ChannelList> controller = Robolectric.buildActivity(ChannelList.class).setup();
		ChannelList a = controller.get();
		ListView lv = a.findViewById(R.id.lvChannellist);
		// Cats was added with 2 entries and Dogs with 3.
		assertEquals("Cats:2 Dogs:3", rows(lv));
		menu(a, R.id.selectcategory);
		// Item 1 is the first stored category after the "all" entry ChannelList puts at index 0,
		// here "Pets".
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("Dogs:3", rows(lv));

		lv.performItemClick(null, 0, 0);
		Intent entries = shadowOf(a).getNextStartedActivity();
		assertEquals(EntryList.class.getName(), entries.getComponent().getClassName());
		assertEquals(dogs, entries.getLongExtra("_id", 0));
		EntryList list = Robolectric.buildActivity(EntryList.class, entries).setup().get();
		((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.allread, 0);
		controller.pause().resume();
		assertEquals("Dogs:", rows(lv));

		menu(a, R.id.selectcategory);
		// Item 0 is "all", which clears the filter and brings Cats back.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		assertEquals("Cats:2 Dogs:", rows(lv));

		assertEquals(RegistChannelFromUrl.class.getName(), menu(a, R.id.regist).getComponent().getClassName());
		assertEquals(CategoryConfig.class.getName(), menu(a, R.id.settings).getComponent().getClassName());
	}
}
