package com.jalrilia.ytchecker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

import videoserver.VideoServer;

/** The stand-in server on a copy of its sample data, channels put in the database, waiting. */
class TestUtil {
	static final String COOKING = "UCsampleChannel0000000001";
	static HttpServer server;
	static File data;

	static void startServer() throws Exception {
		data = File.createTempFile("videos", ".tsv");
		Files.copy(new File("stubs/videoserver/sample-data.tsv").toPath(), data.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		server = VideoServer.start(0, data);
		System.setProperty("ytchecker.server", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	static void stopServer() {
		server.stop(0);
		data.delete();
	}

	static void addVideo(String id, String channelId, String published) throws Exception {
		Files.write(data.toPath(), ("video\t" + id + "\t" + channelId + "\t" + published + "\tNew " + id
				+ "\tdesc\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}

	/** A channel with entries e0 (oldest) .. e(n-1), all unread; returns its _id. */
	static long addChannel(Context context, String channelId, String title, int entries) {
		DBAdapter db = new DBAdapter(context).open();
		ChannelInfo c = new ChannelInfo();
		c.channel_id = channelId;
		c.title = title;
		c.description = "about " + title;
		long id = db.addChannel(c);
		for (int i = 0; i < entries; i++) {
			EntryInfo e = new EntryInfo();
			e._id = id;
			e.date = String.format("2026/11/%02d", i + 1);
			e.time = "10:00:00";
			e.videoid = channelId + "e" + i;
			e.entryurl = "https://www.youtube.com/watch?v=" + e.videoid;
			e.title = title + " e" + i;
			e.description = "";
			db.addEntry(e);
		}
		db.close();
		return id;
	}

	/** A private field, such as the screen's worker thread. */
	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Presses the progress dialog's cancel button. */
	static void cancelProgress() {
		((android.app.ProgressDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
				.getButton(android.app.ProgressDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the screen's worker and runs meanwhile while the worker waits to start its first
	 * download (the test holds the executor's lock); returns the worker.
	 */
	static Thread startWorker(Object screen, Runnable start, Runnable meanwhile) throws Exception {
		synchronized (android.os.AsyncTask.SERIAL_EXECUTOR) {
			start.run();
			Thread worker = (Thread) field(screen, "thread");
			meanwhile.run();
			return worker;
		}
	}

	/** Runs the main looper until the condition holds, while worker threads go on. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
