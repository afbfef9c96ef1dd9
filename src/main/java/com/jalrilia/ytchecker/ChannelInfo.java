/*
 * Mutable record for one channel row, as returned by getChannelById; notification and vibrate hold
 * "1" or "0".
 */
package com.jalrilia.ytchecker;

public class ChannelInfo {
	 long _id;
	 String channel_id;
	 String title;
	 String description;
	 String thumb_default;
	 String thumb_medium;
	 String thumb_high;
	 String lastupdate;
	 long category_id;
	 long checkstart_min;
	 long checkstart_sec;
	 String notification;
	 String vibrate;
	 long checkinterval;
	 long seqno;
	 long unreadcount;
	
}
