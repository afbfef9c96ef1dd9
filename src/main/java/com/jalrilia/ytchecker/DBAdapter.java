/*
 * Stores channels, their fetched video entries and user categories in a local SQLite database.
 * DatabaseHelper creates the three tables on first use. open() must be called before any other
 * query method, since every query goes through the db field it sets. tbl_entry rows point at their
 * channel by copying the channel's _id into their own _id column, and the channel queries join on
 * that column to sum readflg into an unread count. Callers that group writes call
 * beginTransaction, commit and endTransaction in that order.
 */
package com.jalrilia.ytchecker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DBAdapter implements MyConst {

	static final String DB_NAME = "ytchecker.db";
	static final int DB_VERSION = 1;
	static final String TBL_CHANNEL = "tbl_channel";

	/**
	 * _id is the row key that tbl_entry rows copy; channel_id holds the id read from the channels
	 * API response.
	 */
	static final String CREATE_CHANNEL_TABLE =
		"CREATE TABLE " + TBL_CHANNEL
		+ " (" 
		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ "category_id INTEGER,"
		+ "seqno INTEGER,"
		+ "channel_id TEXT,"
		+ "title TEXT,"
		+ "description TEXT,"
		+ "thumb_default TEXT,"
		+ "thumb_medium TEXT,"
		+ "thumb_high TEXT,"
		+ "lastupdate TEXT,"
		+ "notification TEXT,"
		+ "vibrate TEXT,"
		+ "checkinterval INTEGER,"
		+ "checkstart_min INTEGER,"
		+ "checkstart_sec INTEGER"
		+ ");";

	/**
	 * _id here is not a key, because many rows share one channel's _id. videoid is UNIQUE over the
	 * whole table, so the same video cannot be stored twice, even under two channels.
	 */
	static final String CREATE_ENTRY_TABLE =
		"CREATE TABLE tbl_entry"
		+ " ("
        + "_id INTEGER NOT NULL,"
		+ "date TEXT,"
		+ "time TEXT,"
		+ "videoid TEXT UNIQUE,"
		+ "entryurl TEXT,"
		+ "title TEXT,"
		+ "description TEXT,"
		+ "thumbnail_url TEXT,"
		+ "readflg INTEGER"
		+ ");";
	
	/**
	 * category_name is UNIQUE, which drives the conflict handling in addCategory and
	 * updateCategory.
	 */
	static final String CREATE_CATEGORY_TABLE =
		"CREATE TABLE tbl_category"
		+ " ("
		+ "category_id INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ "category_name TEXT UNIQUE"
		+ ");";

	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		public DatabaseHelper(Context context){
			super(context, DB_NAME, null, DB_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_CHANNEL_TABLE);
			db.execSQL(CREATE_ENTRY_TABLE);
			db.execSQL(CREATE_CATEGORY_TABLE);
		}
	
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
	}

	/**
	 * Per-channel cap on the entries that are kept and listed; deleteEntry and
	 * getAllEntryByChannel both use it.
	 */
	private int saveEntryCount = 30;
	
	private Context context; 
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	public DBAdapter(Context ctx){
		this.context = ctx;
		dbHelper = new DatabaseHelper(context);
	}

	public DBAdapter open(){
		// Opens the file, or creates it on first run, which runs onCreate and builds all three
		// tables.
		db = dbHelper.getWritableDatabase();
		return this;
	}
	
	
	public void beginTransaction(){
		db.beginTransaction();
	}
	/**
	 * Only marks the transaction successful. The changes are written when endTransaction follows,
	 * and an endTransaction without this call rolls back everything since beginTransaction.
	 */
	public void commit(){
		db.setTransactionSuccessful();
	}

	public void endTransaction(){
		db.endTransaction();
	}

	public void close(){
		dbHelper.close();
	}

	/**********
	 * CHANNEL
	 **********/
	public boolean isChannelExists(String channel_id){
		String sql = "select * from " + TBL_CHANNEL 
				+ " where channel_id=?;";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(channel_id)});
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	// insert a channel into the database
	public long addChannel(ChannelInfo cInfo) {
        Date date = new Date();
    	SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd HH:mm");
    	// One Date is formatted three ways so that lastupdate and the check start agree. For
    	// example, a channel added at 14:07:35 gets a lastupdate ending in "14:07", a
    	// checkstart_min of 7 and a checkstart_sec of 35.
    	SimpleDateFormat sdf2 = new SimpleDateFormat("mm");
    	SimpleDateFormat sdf3 = new SimpleDateFormat("ss");
    	
		ContentValues initialValues = new ContentValues();
		// New channels start in category 0, with notification "1", vibrate "0" and a checkinterval
		// of 60.
		initialValues.put("category_id", 0);
		initialValues.put("seqno", 0);
		initialValues.put("channel_id", cInfo.channel_id);
		initialValues.put("title", cInfo.title);
		initialValues.put("description", cInfo.description);
		initialValues.put("thumb_default", cInfo.thumb_default);
		initialValues.put("thumb_medium", cInfo.thumb_medium);
		initialValues.put("thumb_high", cInfo.thumb_high);
		initialValues.put("lastupdate", sdf1.format(date));
		initialValues.put("notification", "1");
		initialValues.put("vibrate", "0");
		initialValues.put("checkinterval", 60);
		initialValues.put("checkstart_min", Integer.valueOf(sdf2.format(date))); 
		initialValues.put("checkstart_sec", Integer.valueOf(sdf3.format(date))); 
		// insertOrThrow throws SQLException instead of returning -1, so a failed insert reaches
		// the caller; on success it returns the new _id.
		return db.insertOrThrow(TBL_CHANNEL, null, initialValues);
	}

	//update a channel
	public int updateChannel(ChannelInfo cInfo) {
		ContentValues args = new ContentValues();
		args.put("category_id", cInfo.category_id);
		args.put("seqno", cInfo.seqno);
		args.put("channel_id", cInfo.channel_id);
		args.put("title", cInfo.title);
		args.put("description", cInfo.description);
		args.put("thumb_default", cInfo.thumb_default);
		args.put("thumb_medium", cInfo.thumb_medium);
		args.put("thumb_high", cInfo.thumb_high);
		args.put("lastupdate", cInfo.lastupdate);
		args.put("notification", cInfo.notification);
		args.put("vibrate", cInfo.vibrate);
		args.put("checkinterval", cInfo.checkinterval);
		args.put("checkstart_min", cInfo.checkstart_min);
		args.put("checkstart_sec", cInfo.checkstart_sec);
		// Overwrites every column of the row whose _id matches, so cInfo must carry all the
		// settings, as one read by getChannelById does. It returns the number of rows changed,
		// which is 0 for an unknown _id.
		return db.update(TBL_CHANNEL, args, "_id=" + cInfo._id, null);
	}

	//move all channels of a category to another category
	public int updateAllChannelCategory(long old_category_id, long new_category_id) {
		ContentValues args = new ContentValues();
		args.put("category_id", new_category_id);
		// Returns the number of channels moved; channels in other categories are untouched.
		return db.update(TBL_CHANNEL, args, "category_id=" + old_category_id, null);
	}

	//delete a particular channel
	public int deleteChannel(long _id) {
		// The channel's rows in tbl_entry remain until deleteAllEntry is called.
		return
				db.delete(TBL_CHANNEL, "_id =" + _id, null);
	}

	//retrieve all channels
	public Cursor getAllChannel() {
		// The inner join leaves out channels that have no rows in tbl_entry. Because readflg is 1
		// for unread and 0 for read, the sum is the unread count: entries flagged 1, 0 and 1 give
		// an unreadcount of 2.
		String sql = "select b.* ,sum(e.readflg) as unreadcount from " + TBL_CHANNEL + " b, tbl_entry e "
				+ "where b._id=e._id "
				+ "group by b._id;";
		return db.rawQuery(sql, null);
	}

	//retrieve all channels by category_id
	public Cursor getChannelByCategory(long category_id) {
		String sql = "select b.* ,sum(e.readflg) as unreadcount from " + TBL_CHANNEL + " b, tbl_entry e "
				+ "where b._id=e._id and b.category_id=" + category_id + " group by b._id;";
		return db.rawQuery(sql, null);
	}

	//retrieve a particular channel
	public ChannelInfo getChannelById(long _id) {
		String sql = "select * from " + TBL_CHANNEL 
				+ " where _id=" + _id 
				+ ";";
		ChannelInfo cInfo = new ChannelInfo();
		Cursor cur = db.rawQuery(sql, null);
		// Returns null when no row has this _id, so callers must check the result before using it.
		if ((cur.moveToFirst())){
			cInfo._id = cur.getLong(cur.getColumnIndex("_id"));
			cInfo.category_id = cur.getLong(cur.getColumnIndex("category_id"));
			cInfo.seqno = cur.getLong(cur.getColumnIndex("seqno"));
			cInfo.channel_id = cur.getString(cur.getColumnIndex("channel_id"));
			cInfo.title = cur.getString(cur.getColumnIndex("title"));
			cInfo.description = cur.getString(cur.getColumnIndex("description"));
			cInfo.thumb_default = cur.getString(cur.getColumnIndex("thumb_default"));
			cInfo.thumb_medium = cur.getString(cur.getColumnIndex("thumb_medium"));
			cInfo.thumb_high = cur.getString(cur.getColumnIndex("thumb_high"));
			cInfo.lastupdate = cur.getString(cur.getColumnIndex("lastupdate"));
			cInfo.notification = cur.getString(cur.getColumnIndex("notification"));
			cInfo.vibrate = cur.getString(cur.getColumnIndex("vibrate"));
			cInfo.checkinterval = cur.getLong(cur.getColumnIndex("checkinterval"));
			cInfo.checkstart_min = cur.getLong(cur.getColumnIndex("checkstart_min"));
			cInfo.checkstart_sec = cur.getLong(cur.getColumnIndex("checkstart_sec"));
		}else{
			cInfo = null;
		}
		cur.close();
		return cInfo;
	}

	/* *************
	 *  ENTRY
	 ***************/
	//add a entry
	public long addEntry(EntryInfo eInfo) {
		ContentValues initialValues = new ContentValues();
		// _id must be the channel's _id; it ties the entry to that channel for the joins and the
		// per-channel queries.
		initialValues.put("_id", eInfo._id);
		initialValues.put("date", eInfo.date);
		initialValues.put("time", eInfo.time);
		initialValues.put("videoid", eInfo.videoid);
		initialValues.put("entryurl", eInfo.entryurl);
		initialValues.put("title", eInfo.title);
		initialValues.put("description", eInfo.description);
		initialValues.put("thumbnail_url", eInfo.thumbnail_url);
		// Every new entry starts unread (1).
		initialValues.put("readflg", 1);

		// insert returns -1 instead of throwing when a row breaks a constraint, such as a videoid
		// that is already stored; isEntryExists can be checked first.
		return db.insert("tbl_entry", null, initialValues);
	}

	// keep only the newest saveEntryCount entries of the channel
	public int deleteEntry(long _id) {
		// The subquery picks the entryurls of the channel's newest saveEntryCount rows, ordered by
		// date and time joined as text. Rows of that channel outside that set are deleted, so with
		// 35 rows the 5 oldest go. The order is chronological only if the stored date and time
		// strings sort as text.
		String sql = "entryurl not in (select entryurl from tbl_entry where _id=" + _id
				+ " order by date||time desc limit " + saveEntryCount + ")"
				+ " and _id=" + _id; 
				
		return db.delete("tbl_entry",sql, null);
	}

	public int deleteAllEntry(long _id) {
		return
			db.delete("tbl_entry", "_id=" + _id, null);
	}

	public Cursor getAllEntryByChannel(long _id){
		// Uses the same ordering and cap as deleteEntry, so the list matches the rows deleteEntry
		// keeps.
		String sql = "select * from tbl_entry" 
				+ " where _id =" + _id 
				+ " order by date||time desc limit " + saveEntryCount 
				+ ";";
		return db.rawQuery(sql, null);
	}
	
	public boolean isEntryExists(long _id, String videoId){
		String sql = "select * from tbl_entry" 
				+ " where _id=" + _id 
				+ " and videoid=?"
				+ ";";
		// videoid is bound as a parameter, while _id is a number joined into the SQL text.
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(videoId)});
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	/* *************************
	 * ENTRY READFLG
	 ***************************/
	public int setEntryIsRead(long _id, String videoId){
		ContentValues args = new ContentValues();
		args.put("readflg", 0);	// 0:既読、1:未読
		// Returns the number of rows changed; because videoid is unique, this is 0 or 1.
		return db.update("tbl_entry",args
				,"_id=" + _id + " and videoid = ?"
				,new String[]{String.valueOf(videoId)});
	}
	
	public int setEntryIsAllRead(long _id){
		ContentValues args = new ContentValues();
		args.put("readflg", 0);	// 0:既読、1:未読
		// Marks every entry of the channel as read, so its unreadcount in the channel queries
		// becomes 0.
		return db.update("tbl_entry",args
				,"_id=" + _id
				,null);
	}

	/*****************
	 * CATEGORY
	 *****************/
	// add a category
	public long addCategory(CategoryInfo cInfo) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("category_name", cInfo.category_name);
		return db.insert("tbl_category", null, initialValues);
	}

	//update a category
	public int updateCategory(CategoryInfo cInfo) {
		ContentValues args = new ContentValues();
		args.put("category_id", cInfo.category_id);
		args.put("category_name", cInfo.category_name);
		// Because of CONFLICT_IGNORE, renaming to a name that another category already holds
		// leaves the row as it was instead of throwing.
		return db.updateWithOnConflict("tbl_category", args, "category_id=" + cInfo.category_id, null,SQLiteDatabase.CONFLICT_IGNORE);
	}

	//delete a particular category
	public int deleteCategory(long category_id) {
		// Channels keep the deleted category_id; updateAllChannelCategory can move them first.
		return 
			db.delete("tbl_category", "category_id =" + category_id, null);
	}

	//retrieve all category
	public Cursor getAllCategory() {
		String sql = "select * from tbl_category order by category_id;"; 
		return db.rawQuery(sql, null);
	}

	//retrieve a particular category
	public CategoryInfo getCategoryById(long category_id) {
		String sql = "select * from tbl_category" 
				+ " where category_id=" + category_id 
				+ ";";
		// Unlike getChannelById, a missing category gives this fresh object with nothing copied
		// into it, never null.
		CategoryInfo cInfo = new CategoryInfo();
		Cursor mCursor = db.rawQuery(sql, null);
		if ((mCursor.moveToFirst())){
			cInfo.category_id = mCursor.getLong(mCursor.getColumnIndex("category_id"));
			cInfo.category_name = mCursor.getString(mCursor.getColumnIndex("category_name"));
		}
		mCursor.close();
		return cInfo;
	}
}
