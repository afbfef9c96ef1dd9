/*
 * Plays one video in a WebView by loading an HTML page built on the public iframe player API with
 * the "videoId" extra. The page calls back through the JavaScript bridge named "ytchecker" when
 * playback ends, and the screen then closes unless the "autoReturn" preference is false; it
 * defaults to true.
 */
package com.jalrilia.ytchecker;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Plays the video of extra "videoId" in the embedded player inside a WebView. When the video
 * ends and the "autoReturn" preference is on, the screen closes.
 */
public class MyPlayer extends Activity implements MyConst {
	/**
	 * The %s is a literal marker swapped in by String.replace, not a format specifier; the base
	 * URL gives the page the youtube.com origin.
	 */
	private static final String PLAYER_HTML = "<html><body style=\"margin:0\">"
			+ "<div id=\"player\"></div>"
			+ "<script src=\"https://www.youtube.com/iframe_api\"></script>"
			+ "<script>function onYouTubeIframeAPIReady(){new YT.Player('player',"
			+ "{width:'100%',height:'100%',videoId:'%s',playerVars:{autoplay:1},"
			+ "events:{onStateChange:function(e){if(e.data==YT.PlayerState.ENDED)"
			+ "ytchecker.onVideoEnded();}}});}</script></body></html>";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myplayer);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Allows autoplay to start without a tap.
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		// The name must match the object the page script calls.
		webView.addJavascriptInterface(this, "ytchecker");
		String videoId = getIntent().getStringExtra("videoId");
		webView.loadDataWithBaseURL("https://www.youtube.com",
				PLAYER_HTML.replace("%s", videoId), "text/html", "utf-8", null);
	}

	@JavascriptInterface
	public void onVideoEnded() {
		// Bridge methods run on a WebView background thread, so finish is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getSharedPreferences("ytchecker", MODE_PRIVATE).getBoolean("autoReturn", true)) {
					finish();
				}
			}
		});
	}
}
