/*
 * Tests the video player screen under Robolectric. It starts MyPlayer with a videoId extra and
 * checks the page loaded into its WebView. It then ends the video by calling onVideoEnded on the
 * object the screen registered as the page's "ytchecker" JavaScript interface. With default
 * preferences the screen finishes at the end; once autoReturn is false it stays open.
 */
package com.jalrilia.ytchecker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyPlayerTest {
	private final Application context = RuntimeEnvironment.getApplication();

	/**
	 * setup() takes the activity through create, start and resume, so the WebView page is already
	 * loaded when this returns.
	 */
	private MyPlayer play() {
		return Robolectric.buildActivity(MyPlayer.class,
				new Intent(context, MyPlayer.class).putExtra("videoId", "vidCook0001")).setup().get();
	}

	/**
	 * Calls the same callback the page script would reach, without running any JavaScript.
	 */
	private static void end(MyPlayer player) {
		WebView web = player.findViewById(R.id.webView);
		((MyPlayer) shadowOf(web).getJavascriptInterface("ytchecker")).onVideoEnded();
	}

	@Test
	public void playsVideoAndClosesAtItsEndUnlessAutoReturnIsOff() {
		MyPlayer player = play();
		String page = shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("videoId:'vidCook0001'"));
		assertTrue(page.contains("https://www.youtube.com/iframe_api"));
		end(player);
		assertTrue(player.isFinishing());

		// commit() writes at once, so the play() below reads autoReturn as false.
		context.getSharedPreferences("ytchecker", Context.MODE_PRIVATE).edit()
				.putBoolean("autoReturn", false).commit();
		player = play();
		end(player);
		assertFalse(player.isFinishing());
	}
}
