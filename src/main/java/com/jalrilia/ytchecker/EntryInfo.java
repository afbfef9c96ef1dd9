/*
 * Holds one tbl_entry row; _id is the owning channel's _id.
 */
package com.jalrilia.ytchecker;

public class EntryInfo {

	long _id;
	String date;
	String time;
	String videoid;
	String entryurl;
	String title;
	String description;
	String thumbnail_url;
	int readflg;
}
