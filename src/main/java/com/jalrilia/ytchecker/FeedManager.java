/*
 * Downloads one channel's video feed from youtube.com and parses its entries into EntryInfo
 * objects. The constructor fetches the feed at once and blocks until the text arrives;
 * parseEntryInfo then builds entryList from that text, and getEntryList hands the list out. A
 * failed download leaves feedRes null, so parseEntryInfo returns false and the list stays as it
 * was.
 */
package com.jalrilia.ytchecker;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class FeedManager {
	private ChannelInfo cInfo;
	private Context context;
	private EntryInfo eInfo;
	private String channelId;
	/**
	 * Null until a download succeeds; an interrupted or failed fetch leaves it null.
	 */
	private String feedRes = null;
	private List<EntryInfo> entryList = new ArrayList<EntryInfo>();

	public FeedManager(Context context, String channelId) {
		this.context = context;
		this.channelId = channelId;
		// Fetching here means the download is finished before any caller can reach parseEntryInfo.
		execWebSearch();
	}

	private void execWebSearch() {
		Uri.Builder ub = new Uri.Builder();
		ub.scheme("https");
		ub.encodedAuthority("www.youtube.com");
		ub.path("/feeds/videos.xml");
		// The channel id goes in as the channel_id query parameter, encoded by
		// appendQueryParameter.
		ub.appendQueryParameter("channel_id", channelId);
		try {
			// Blocks until the feed has been downloaded
			AsyncHttpGet task = new AsyncHttpGet(context);
			task.execute(ub);
			feedRes = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	public boolean parseEntryInfo() {
		boolean result = false;
		if(feedRes != null) {
			int i;
			// The old entries are cleared only when there is feed text to parse.
			entryList.clear();
			try {
				InputStream is = new ByteArrayInputStream(feedRes.getBytes("utf-8"));
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// Refusing DOCTYPE declarations and, below, entity expansion keeps the parser
					// from pulling extra content into the document from the feed text.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// Feature not supported by this parser; continue without it
				}
				factory.setExpandEntityReferences(false);
				DocumentBuilder   builder = factory.newDocumentBuilder();
				Document document = builder.parse(is);
				Element elementRoot = document.getDocumentElement();
				// The factory is not namespace-aware, so prefixed names such as "media:group" and
				// "yt:videoId" are matched as literal tag names.
				for(i = 0; i < elementRoot.getElementsByTagName("entry").getLength(); i++) {
					Element elementEntry = (Element) elementRoot.getElementsByTagName("entry").item(i);
					Element elementGroup = (Element)elementEntry.getElementsByTagName("media:group").item(0);
					eInfo = new EntryInfo();
					// The same published timestamp is parsed twice, once into a local date and
					// once into a local time of day.
					eInfo.date = convertDate(elementEntry.getElementsByTagName("published").item(0).getFirstChild().getNodeValue());
					eInfo.time = convertTime(elementEntry.getElementsByTagName("published").item(0).getFirstChild().getNodeValue());
					eInfo.title = elementEntry.getElementsByTagName("title").item(0).getFirstChild().getNodeValue();
					eInfo.videoid = elementEntry.getElementsByTagName("yt:videoId").item(0).getFirstChild().getNodeValue();
					eInfo.entryurl = elementEntry.
							getElementsByTagName("link").item(0).
							getAttributes().getNamedItem("href").getNodeValue();
					// An empty media:description element has no child node, so the description
					// becomes "" instead of being read.
					if(elementGroup.getElementsByTagName("media:description").item(0).hasChildNodes()) {
						eInfo.description = elementGroup.
								getElementsByTagName("media:description").item(0).getFirstChild().getNodeValue();
					} else {
						eInfo.description = "";
					}
					eInfo.thumbnail_url = elementGroup.
							getElementsByTagName("media:thumbnail").item(0).
							getAttributes().getNamedItem("url").getNodeValue();
					entryList.add(eInfo);
				}
				// Only reached when the whole document parsed without a caught exception.
				result = true;
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private String convertDate(String str) {
		String conv = null;
		try {
			// UTC timestamp to local date
			DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			df1.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date d1 = df1.parse(str);
			DateFormat df2 = new SimpleDateFormat("yyyy/MM/dd");
			df2.setTimeZone(TimeZone.getDefault());
			conv = df2.format(d1);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return conv;
	}

	private String convertTime(String str) {
		String conv = null;
		try {
			// UTC timestamp to local time of day
			DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			df1.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date d1 = df1.parse(str);
			DateFormat df2 = new SimpleDateFormat("HH:mm:ss");
			df2.setTimeZone(TimeZone.getDefault());
			// Same conversion as convertDate, so 15:30:00 UTC becomes "00:30:00" in a UTC+9 zone;
			// on failure the time is null.
			conv = df2.format(d1);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return conv;
	}

	public List<EntryInfo> getEntryList() {
		return entryList;
	}

	public ChannelInfo getChannelInfo() {
		return this.cInfo;
	}
}
