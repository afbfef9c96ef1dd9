/*
 * Drives the whole app against a VideoServer on a fixed port and prints what it sees instead of
 * asserting. It launches whatever activity the package's launch intent names and adds each sample
 * URL through the toolbar's regist menu item. It then pauses and resumes that list screen before
 * printing one line per adapter row.
 */
package com.jalrilia.ytchecker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import videoserver.VideoServer;

/**
 * The README's start, not part of the test run: the stand-in server on 127.0.0.1 with its sample
 * data, the app's launcher screen under Robolectric, a channel added from each sample video URL
 * through its menu, and what the channel list then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The port is read from the "port" system property (-Dport=...) and defaults to 8099.
		int port = Integer.getInteger("port", 8099);
		VideoServer.start(port, new File("stubs/videoserver/sample-data.tsv"));
		// The app reads the server base URL from this property.
		System.setProperty("ytchecker.server", "http://127.0.0.1:" + port);
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class comes from the manifest's launch intent, so this code never names the
		// list activity.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		Activity list = controller.get();
		for (String url : new String[] {"https://www.youtube.com/watch?v=vidCook0001",
				"https://youtu.be/vidTrip0001"}) {
			((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.regist, 0);
			// Robolectric records the intent from the menu action without starting it;
			// getNextStartedActivity() takes it from the queue so the registration screen is built
			// from it.
			Activity regist = Robolectric.buildActivity(RegistChannelFromUrl.class,
					shadowOf(list).getNextStartedActivity()).setup().get();
			((EditText) regist.findViewById(R.id.edUrl)).setText(url);
			regist.findViewById(R.id.btn_ok).performClick();
			// The screen finishes only after a successful registration. Otherwise waitFor gives up
			// after 500 rounds of 20 ms, about 10 s, and throws "timed out".
			TestUtil.waitFor(regist::isFinishing);
			System.out.println("Added from " + url);
		}
		controller.pause().resume();
		ListView lv = list.findViewById(R.id.lvChannellist);
		System.out.println("Channel list (title, unread, description):");
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Passing null as convertView makes the adapter build a new row for each index.
			View row = lv.getAdapter().getView(i, null, lv);
			System.out.println("  " + ((TextView) row.findViewById(R.id.tvChannelTitle)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.tvUnreadCount)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.tvChanneldesc)).getText());
		}
	}
}
