/*
 * Keeps a local SQLite store of ad metadata, per-ad format attributes and event tracking URLs,
 * opened through a single process-wide helper. Parsed ad data enters through parserToDB and
 * addingEventTrackersToDB, download results through downloaderToDB and companionURLPathToDB, and
 * playback through played and the two hasOccurred methods. Each tracker row moves through a
 * has_occurred count: 0 while pending, raised when the event happens, returned by
 * fetchOccurredEvents or fetchImpressionTrackers, lowered by isTracked, and removed once it
 * reaches 0 or below. The data methods catch and log their own exceptions, so a failure reaches
 * callers only as a default return value or not at all.
 */
package com.garlalin.fetch.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.garlalin.fetch.MyLog;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Singleton SQLiteOpenHelper over three tables. None of the tables has a key or constraint, so
 * keeping one ad_data row per (ad_id, depth) and one format_props row per (ad_id, attribute)
 * depends on the select-then-update-or-insert steps in parserToDB and companionURLPathToDB.
 */
public final class SQLHelper extends SQLiteOpenHelper {
	
	private static final String DB_NAME = "ad_details.db";
	private static final int DB_VERSION = 1;
	/**
	 * Set once by getInstance. It is volatile so that a thread skipping the lock still sees a
	 * fully built helper under double-checked locking.
	 */
	private static volatile SQLHelper instance = null;
	
	private static final String TABLE_AD_DATA = "ad_data";
	private static final String COL_AD_ID = "ad_id";
	private static final String COL_MEDIA_HOST = "media_host";
	private static final String COL_MEDIA_CACHE = "media_cache";
	private static final String COL_CLICK_THROUGH = "click_through";
	private static final String COL_HIT_COUNTER = "hit_counter";
	private static final String COL_PLAYED_COUNTER = "played_counter";
	private static final String COL_IS_CACHED = "is_cached";
	private static final String COL_CREATED_TIME = "created_time";
	private static final String COL_MODIFIED_TIME = "modified_time";
	private static final String COL_ACCESS_TIME = "access_time";
	private static final String COL_DEPTH = "depth";
	/**
	 * One row per ad and depth. media_host and click_through come from parsing, media_cache and
	 * is_cached (0 or 1) from downloaderToDB, and played_counter from played. The three time
	 * columns hold epoch milliseconds from System.currentTimeMillis.
	 */
	private static final String CREATE_AD_DATA = "CREATE TABLE " + TABLE_AD_DATA + "("
			+ COL_AD_ID + " INTEGER, "
			+ COL_MEDIA_HOST + " TEXT, "
			+ COL_MEDIA_CACHE + " TEXT, "
			+ COL_IS_CACHED + " BOOLEAN, "
			+ COL_CREATED_TIME + " BIGINT, " 
			+ COL_MODIFIED_TIME + " BIGINT, " 
			+ COL_CLICK_THROUGH + " TEXT, "
			+ COL_HIT_COUNTER + " INTEGER, "
			+ COL_PLAYED_COUNTER + " INTEGER, "
			+ COL_ACCESS_TIME + " BIGINT, "
			+ COL_DEPTH + " INTEGER" + ")";
	
	private static final String TABLE_FORMAT_PROPS = "format_props";
	private static final String COL_ATTRIBUTE = "attribute";
	private static final String COL_VALUE = "value";
	/**
	 * Key-value store of per-ad attributes, with names supplied by FormatAttribute. Lookups match
	 * on ad_id and attribute only, so a value is shared by all depths of an ad.
	 */
	private static final String CREATE_FORMAT_PROPS = "CREATE TABLE " + TABLE_FORMAT_PROPS + "(" 
			+ COL_AD_ID + " INTEGER, " 
			+ COL_ATTRIBUTE + " TEXT, " 
			+ COL_VALUE + " TEXT" 
			+ ")";
	
	private static final String TABLE_EVENT_TRACKER = "event_tracker";
	private static final String COL_EVENT_KEY = "event_key";
	private static final String COL_UNIQUE_ID = "unique_id";
	private static final String COL_EVENT_URL = "event_url";
	private static final String COL_TRACKER_COUNTER = "tracker_counter";
	private static final String COL_HAS_OCCURRED = "has_occurred";
	/**
	 * One row per tracking URL of an ad event. tracker_counter starts at 0, is set by
	 * setTrackCount and is lowered by hasOccurred(int, String); has_occurred follows the pending,
	 * occurred and consumed states used by isTracked and clearEventTrackers.
	 */
	private static final String CREATE_EVENT_TRACKER = "CREATE TABLE " + TABLE_EVENT_TRACKER + "("
			+ COL_AD_ID + " INTEGER," 
			+ COL_EVENT_KEY + " TEXT," 
			+ COL_DEPTH + " INTEGER," 
			+ COL_UNIQUE_ID + " TEXT," 
			+ COL_EVENT_URL + " TEXT," 
			+ COL_TRACKER_COUNTER + " INTEGER," 
			+ COL_HAS_OCCURRED + " INTEGER"
			+ ")";
	
	/**
	 * Private, so instances come only from getInstance; DB_NAME and DB_VERSION tell
	 * SQLiteOpenHelper which file to open and when to run onCreate.
	 */
	private SQLHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * Lazily builds the shared helper. Only the Context from the very first call reaches
	 * SQLiteOpenHelper, and the arguments of later calls are ignored. The inner null check under
	 * the class lock stops two threads that both saw null from building two helpers.
	 */
	public static SQLHelper getInstance(final Context context) {
		if(instance == null) {
			synchronized (SQLHelper.class) {
				if(instance == null) {
					instance = new SQLHelper(context);
				}
			}
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper runs onCreate when the database file is new. If one statement fails,
		// the statements after it are skipped and the failure is only logged, so later queries on
		// a missing table fail inside their own catch blocks.
		try {
			db.execSQL(CREATE_AD_DATA);
			db.execSQL(CREATE_FORMAT_PROPS);
			db.execSQL(CREATE_EVENT_TRACKER);
		} catch(Exception e) {
			// Logs the class, method and line of the top stack frame next to the message; the same
			// logging pattern repeats in every catch block below.
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error while creating DB tables - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error while creating DB tables - " + e.getMessage());
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Upserts one parsed ad: first its ad_data row for the given depth, then its format
	 * attributes. Companion host, companion click-through and question are written only at depth
	 * 0, while answer, hint, the four options and their four states are written at any depth. Null
	 * or empty attribute arguments leave any stored value untouched, so an attribute cannot be
	 * cleared through this method.
	 */
	public boolean parserToDB(
			int _AdIdp, String _MediaHostedPathp, String _ClickThroughp,
			int _CapValuep, String _CompanionADURLp, String _CompanionADClickThroughp,
			String _Questionp, String _AnswerHintp, String _FirstOptionp, String _OptionOneStatep,
			String _SecondOptionp, String _OptionTwoStatep, String _ThirdOptionp, String _OptionThreeStatep,
			String _FourthOptionp, String _OptionFourStatep, String _Answerp, int _depthp) {
		try {
			// ad stays 0 unless the lookup finds a row, and 0 is what selects the insert branch
			// below.
			int ad = 0;
			// Matching on both ad_id and depth lets one ad hold a separate row per depth, for
			// example ad 42 at depth 0 and again at depth 1.
			String dbCMD = "SELECT " + COL_AD_ID + " FROM " + TABLE_AD_DATA + " WHERE " + COL_AD_ID + " = " + _AdIdp + " AND " + COL_DEPTH + " = " + _depthp;
			SQLiteDatabase dbInst = this.getWritableDatabase();
			SQLiteCursor dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
			if (dbcursor.moveToFirst()) {
				ad = dbcursor.getInt(0);
			}
			// Closed before writing; the same cursor variable is reused for each attribute lookup
			// further down.
			dbcursor.close();
			if (ad != 0) {
				ContentValues modValues = new ContentValues();
				modValues.put(COL_MEDIA_HOST, _MediaHostedPathp);
				modValues.put(COL_CLICK_THROUGH, _ClickThroughp);
				// hit_counter is refreshed from the cap value only for depth-0 rows; deeper rows
				// keep whatever was stored when they were inserted.
				if (_depthp == 0) {
					modValues.put(COL_HIT_COUNTER, _CapValuep);
				}
				// Resetting is_cached to 0 makes this row count as not downloaded until
				// downloaderToDB stores the media again.
				modValues.put(COL_IS_CACHED, 0);
				modValues.put(COL_MODIFIED_TIME, System.currentTimeMillis());
				modValues.put(COL_ACCESS_TIME, System.currentTimeMillis());
				// The bound arguments are the id read back and the depth; created_time and
				// played_counter are not in modValues and so keep their values.
				dbInst.update(TABLE_AD_DATA, modValues, COL_AD_ID + " = ? AND " + COL_DEPTH + " = ?", new String[] {String.valueOf(ad), String.valueOf(_depthp)});
				
				MyLog.i("Fetcher/SQLHelper", "Records updated for ad - " + ad);
			} else {
				int adId = _AdIdp;
				String mediaHostedPath = _MediaHostedPathp;
				String clickThrough = _ClickThroughp;
				int capValue = _CapValuep;
				int playedCounter = 0;
				int depth = _depthp;
				long createdTime = System.currentTimeMillis();
				long accessTime = System.currentTimeMillis();
				
				// A new row starts with played_counter 0 and is_cached 0. modified_time is not set
				// here, so it stays NULL until the row is updated, which keeps it out of
				// totalPlayed.
				ContentValues newValues = new ContentValues();
				newValues.put(COL_AD_ID, adId);
				newValues.put(COL_MEDIA_HOST, mediaHostedPath);
				newValues.put(COL_CLICK_THROUGH, clickThrough);
				newValues.put(COL_HIT_COUNTER, capValue);
				newValues.put(COL_PLAYED_COUNTER, playedCounter);
				newValues.put(COL_IS_CACHED, 0);
				newValues.put(COL_DEPTH, depth);
				newValues.put(COL_CREATED_TIME, createdTime);
				newValues.put(COL_ACCESS_TIME, accessTime);
				// insert reports failure by returning -1 rather than throwing, and its result is
				// not read, so the log line below appears either way.
				dbInst.insert(TABLE_AD_DATA, null, newValues);
				
				MyLog.i("Fetcher/SQLHelper", "Records inserted for ad - " + adId);
			}
			
			// Companion and question attributes belong to the depth-0 record only.
			if (_depthp == 0) {
				// Each attribute block below follows the same steps: skip null or empty input,
				// look for an existing (ad_id, attribute) row, then update its value or insert a
				// new row.
				if (_CompanionADURLp != null && _CompanionADURLp.length() > 0) {
					ad = 0;
					// The attribute name comes from FormatAttribute and is placed in quotes, while
					// ad_id is appended as a number.
					dbCMD = "SELECT " + COL_AD_ID + " FROM " + TABLE_FORMAT_PROPS + " WHERE " + COL_AD_ID + " = " + _AdIdp + " AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.COMPANION_HOST.getAttribute() + "'";
					dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
					if (dbcursor.moveToFirst()) {
						ad = dbcursor.getInt(0);
					}
					dbcursor.close();
					if (ad != 0) {
						ContentValues formatValues = new ContentValues();
						formatValues.put(COL_VALUE, _CompanionADURLp);
						// The bound ad_id is the id read back, which equals _AdIdp because the
						// select filtered on it; the attribute name stays inline.
						dbInst.update(TABLE_FORMAT_PROPS, formatValues, COL_AD_ID + " = ? AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.COMPANION_HOST.getAttribute() + "'", new String[] {String.valueOf(ad)});
					} else {
						int adId = _AdIdp;
						String attribute = FormatAttribute.COMPANION_HOST.getAttribute();
						String value = _CompanionADURLp;
						
						ContentValues attrValues = new ContentValues();
						attrValues.put(COL_AD_ID, adId);
						attrValues.put(COL_ATTRIBUTE, attribute);
						attrValues.put(COL_VALUE, value);
						dbInst.insert(TABLE_FORMAT_PROPS, null, attrValues);
					}
				}
				
				if (_CompanionADClickThroughp != null && _CompanionADClickThroughp.length() > 0) {
					ad = 0;
					dbCMD = "SELECT " + COL_AD_ID + " FROM " + TABLE_FORMAT_PROPS + " WHERE " + COL_AD_ID + " = " + _AdIdp + " AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.COMP_CLICK_THROUGH.getAttribute() + "'";
					dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
					if (dbcursor.moveToFirst()) {
						ad = dbcursor.getInt(0);
					}
					dbcursor.close();
					if (ad != 0) {
						ContentValues formatValues = new ContentValues();
						formatValues.put(COL_VALUE, _CompanionADClickThroughp);
						dbInst.update(TABLE_FORMAT_PROPS, formatValues, COL_AD_ID + " = ? AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.COMP_CLICK_THROUGH.getAttribute() + "'", new String[] {String.valueOf(ad)});
					} else {
						int adId = _AdIdp;
						String attribute = FormatAttribute.COMP_CLICK_THROUGH.getAttribute();
						String value = _CompanionADClickThroughp;
						
						ContentValues attrValues = new ContentValues();
						attrValues.put(COL_AD_ID, adId);
						attrValues.put(COL_ATTRIBUTE, attribute);
						attrValues.put(COL_VALUE, value);
						dbInst.insert(TABLE_FORMAT_PROPS, null, attrValues);
					}
				}
				
				if (_Questionp != null && _Questionp.length() > 0) {
					ad = 0;
					dbCMD = "SELECT " + COL_AD_ID + " FROM " + TABLE_FORMAT_PROPS + " WHERE " + COL_AD_ID + " = " + _AdIdp + " AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.QUESTION.getAttribute() + "'";
					dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
					if (dbcursor.moveToFirst()) {
						ad = dbcursor.getInt(0);
					}
					dbcursor.close();
					if (ad != 0) {
						ContentValues formatValues = new ContentValues();
						formatValues.put(COL_VALUE, _Questionp);
						dbInst.update(TABLE_FORMAT_PROPS, formatValues, COL_AD_ID + " = ? AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.QUESTION.getAttribute() + "'", new String[] {String.valueOf(ad)});
					} else {
						int adId = _AdIdp;
						String attribute = FormatAttribute.QUESTION.getAttribute();
						String value = _Questionp;
						
						ContentValues attrValues = new ContentValues();
						attrValues.put(COL_AD_ID, adId);
						attrValues.put(COL_ATTRIBUTE, attribute);
						attrValues.put(COL_VALUE, value);
						dbInst.insert(TABLE_FORMAT_PROPS, null, attrValues);
					}
				}
				
			}
			
			// From here on the attributes are written at every depth but keyed by ad_id alone, so
			// a call for depth 1 overwrites the value stored by the call for depth 0.
			if (_Answerp != null && _Answerp.length() > 0) {
				ad = 0;
				dbCMD = "SELECT " + COL_AD_ID + " FROM " + TABLE_FORMAT_PROPS + " WHERE " + COL_AD_ID + " = " + _AdIdp + " AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.ANSWER.getAttribute() + "'";
				dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
				if (dbcursor.moveToFirst()) {
					ad = dbcursor.getInt(0);
				}
				dbcursor.close();
				if (ad != 0) {
					ContentValues formatValues = new ContentValues();
					formatValues.put(COL_VALUE, _Answerp);
					dbInst.update(TABLE_FORMAT_PROPS, formatValues, COL_AD_ID + " = ? AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.ANSWER.getAttribute() + "'", new String[] {String.valueOf(ad)});
				} else {
					int adId = _AdIdp;
					String attribute = FormatAttribute.ANSWER.getAttribute();
					String value = _Answerp;
					
					ContentValues attrValues = new ContentValues();
					attrValues.put(COL_AD_ID, adId);
					attrValues.put(COL_ATTRIBUTE, attribute);
					attrValues.put(COL_VALUE, value);
					dbInst.insert(TABLE_FORMAT_PROPS, null, attrValues);
				}
			}
			
			// The hint follows the same lookup-then-write steps as the answer.
			if (_AnswerHintp != null && _AnswerHintp.length() > 0) {
				ad = 0;
				dbCMD = "SELECT " + COL_AD_ID + " FROM " + TABLE_FORMAT_PROPS + " WHERE " + COL_AD_ID + " = " + _AdIdp + " AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.HINT.getAttribute() + "'";
				dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
				if (dbcursor.moveToFirst()) {
					ad = dbcursor.getInt(0);
				}
				dbcursor.close();
				if (ad != 0) {
					ContentValues formatValues = new ContentValues();
					formatValues.put(COL_VALUE, _AnswerHintp);
					dbInst.update(TABLE_FORMAT_PROPS, formatValues, COL_AD_ID + " = ? AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.HINT.getAttribute() + "'", new String[] {String.valueOf(ad)});
				} else {
					int adId = _AdIdp;
					String attribute = FormatAttribute.HINT.getAttribute();
					String value = _AnswerHintp;
					
					ContentValues attrValues = new ContentValues();
					attrValues.put(COL_AD_ID, adId);
					attrValues.put(COL_ATTRIBUTE, attribute);
					attrValues.put(COL_VALUE, value);
					dbInst.insert(TABLE_FORMAT_PROPS, null, attrValues);
				}
			}

			// The four option texts and, further down, the four option states are stored as eight
			// separate attributes, each looked up and written on its own.
			if (_FirstOptionp != null && _FirstOptionp.length() > 0) {
				ad = 0;
				dbCMD = "SELECT " + COL_AD_ID + " FROM " + TABLE_FORMAT_PROPS + " WHERE " + COL_AD_ID + " = " + _AdIdp + " AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.FIRST_OPTION.getAttribute() + "'";
				dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
				if (dbcursor.moveToFirst()) {
					ad = dbcursor.getInt(0);
				}
				dbcursor.close();
				if (ad != 0) {
					ContentValues formatValues = new ContentValues();
					formatValues.put(COL_VALUE, _FirstOptionp);
					dbInst.update(TABLE_FORMAT_PROPS, formatValues, COL_AD_ID + " = ? AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.FIRST_OPTION.getAttribute() + "'", new String[] {String.valueOf(ad)});
				} else {
					int adId = _AdIdp;
					String attribute = FormatAttribute.FIRST_OPTION.getAttribute();
					String value = _FirstOptionp;
					
					ContentValues attrValues = new ContentValues();
					attrValues.put(COL_AD_ID, adId);
					attrValues.put(COL_ATTRIBUTE, attribute);
					attrValues.put(COL_VALUE, value);
					dbInst.insert(TABLE_FORMAT_PROPS, null, attrValues);
				}
			}

			if (_SecondOptionp != null && _SecondOptionp.length() > 0) {
				ad = 0;
				dbCMD = "SELECT " + COL_AD_ID + " FROM " + TABLE_FORMAT_PROPS + " WHERE " + COL_AD_ID + " = " + _AdIdp + " AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.SECOND_OPTION.getAttribute() + "'";
				dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
				if (dbcursor.moveToFirst()) {
					ad = dbcursor.getInt(0);
				}
				dbcursor.close();
				if (ad != 0) {
					ContentValues formatValues = new ContentValues();
					formatValues.put(COL_VALUE, _SecondOptionp);
					dbInst.update(TABLE_FORMAT_PROPS, formatValues, COL_AD_ID + " = ? AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.SECOND_OPTION.getAttribute() + "'", new String[] {String.valueOf(ad)});
				} else {
					int adId = _AdIdp;
					String attribute = FormatAttribute.SECOND_OPTION.getAttribute();
					String value = _SecondOptionp;
					
					ContentValues attrValues = new ContentValues();
					attrValues.put(COL_AD_ID, adId);
					attrValues.put(COL_ATTRIBUTE, attribute);
					attrValues.put(COL_VALUE, value);
					dbInst.insert(TABLE_FORMAT_PROPS, null, attrValues);
				}
			}

			if (_ThirdOptionp != null && _ThirdOptionp.length() > 0) {
				ad = 0;
				dbCMD = "SELECT " + COL_AD_ID + " FROM " + TABLE_FORMAT_PROPS + " WHERE " + COL_AD_ID + " = " + _AdIdp + " AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.THIRD_OPTION.getAttribute() + "'";
				dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
				if (dbcursor.moveToFirst()) {
					ad = dbcursor.getInt(0);
				}
				dbcursor.close();
				if (ad != 0) {
					ContentValues formatValues = new ContentValues();
					formatValues.put(COL_VALUE, _ThirdOptionp);
					dbInst.update(TABLE_FORMAT_PROPS, formatValues, COL_AD_ID + " = ? AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.THIRD_OPTION.getAttribute() + "'", new String[] {String.valueOf(ad)});
				} else {
					int adId = _AdIdp;
					String attribute = FormatAttribute.THIRD_OPTION.getAttribute();
					String value = _ThirdOptionp;
					
					ContentValues attrValues = new ContentValues();
					attrValues.put(COL_AD_ID, adId);
					attrValues.put(COL_ATTRIBUTE, attribute);
					attrValues.put(COL_VALUE, value);
					dbInst.insert(TABLE_FORMAT_PROPS, null, attrValues);

				}
			}

			if (_FourthOptionp != null && _FourthOptionp.length() > 0) {
				ad = 0;
				dbCMD = "SELECT " + COL_AD_ID + " FROM " + TABLE_FORMAT_PROPS + " WHERE " + COL_AD_ID + " = " + _AdIdp + " AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.FOURTH_OPTION.getAttribute() + "'";
				dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
				if (dbcursor.moveToFirst()) {
					ad = dbcursor.getInt(0);
				}
				dbcursor.close();
				if (ad != 0) {
					ContentValues formatValues = new ContentValues();
					formatValues.put(COL_VALUE, _FourthOptionp);
					dbInst.update(TABLE_FORMAT_PROPS, formatValues, COL_AD_ID + " = ? AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.FOURTH_OPTION.getAttribute() + "'", new String[] {String.valueOf(ad)});
				} else {
					int adId = _AdIdp;
					String attribute = FormatAttribute.FOURTH_OPTION.getAttribute();
					String value = _FourthOptionp;
					
					ContentValues attrValues = new ContentValues();
					attrValues.put(COL_AD_ID, adId);
					attrValues.put(COL_ATTRIBUTE, attribute);
					attrValues.put(COL_VALUE, value);
					dbInst.insert(TABLE_FORMAT_PROPS, null, attrValues);

				}
			}

			// Option states are stored as the strings received, with no conversion.
			if (_OptionOneStatep != null && _OptionOneStatep.length() > 0) {
				ad = 0;
				dbCMD = "SELECT " + COL_AD_ID + " FROM " + TABLE_FORMAT_PROPS + " WHERE " + COL_AD_ID + " = " + _AdIdp + " AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.OPTION_ONE_STATE.getAttribute() + "'";
				dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
				if (dbcursor.moveToFirst()) {
					ad = dbcursor.getInt(0);
				}
				dbcursor.close();
				if (ad != 0) {
					ContentValues formatValues = new ContentValues();
					formatValues.put(COL_VALUE, _OptionOneStatep);
					dbInst.update(TABLE_FORMAT_PROPS, formatValues, COL_AD_ID + " = ? AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.OPTION_ONE_STATE.getAttribute() + "'", new String[] {String.valueOf(ad)});
				} else {
					int adId = _AdIdp;
					String attribute = FormatAttribute.OPTION_ONE_STATE.getAttribute();
					String value = _OptionOneStatep;
					
					ContentValues attrValues = new ContentValues();
					attrValues.put(COL_AD_ID, adId);
					attrValues.put(COL_ATTRIBUTE, attribute);
					attrValues.put(COL_VALUE, value);
					dbInst.insert(TABLE_FORMAT_PROPS, null, attrValues);

				}
			}

			// Only this block also logs its input and its outcome through android.util.Log: the
			// number of rows updated, or the new row id, which is -1 when insert fails.
			if (_OptionTwoStatep != null && _OptionTwoStatep.length() > 0) {
				Log.i("option 2 is ",_OptionTwoStatep);
				ad = 0;
				dbCMD = "SELECT " + COL_AD_ID + " FROM " + TABLE_FORMAT_PROPS + " WHERE " + COL_AD_ID + " = " + _AdIdp + " AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.OPTION_TWO_STATE.getAttribute() + "'";
				dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
				if (dbcursor.moveToFirst()) {
					ad = dbcursor.getInt(0);
				}
				dbcursor.close();
				Log.i("Ad is ",String.valueOf(ad));
				if (ad != 0) {
					ContentValues formatValues = new ContentValues();
					formatValues.put(COL_VALUE, _OptionTwoStatep);
					Log.i("updated",String.valueOf(dbInst.update(TABLE_FORMAT_PROPS, formatValues, COL_AD_ID + " = ? AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.OPTION_TWO_STATE.getAttribute() + "'", new String[] {String.valueOf(ad)})));
				} else {
					int adId = _AdIdp;
					String attribute = FormatAttribute.OPTION_TWO_STATE.getAttribute();
					String value = _OptionTwoStatep;
					
					ContentValues attrValues = new ContentValues();
					attrValues.put(COL_AD_ID, adId);
					attrValues.put(COL_ATTRIBUTE, attribute);
					attrValues.put(COL_VALUE, value);
					Log.i("inserted",String.valueOf(dbInst.insert(TABLE_FORMAT_PROPS, null, attrValues)));

				}
			}

			if (_OptionThreeStatep != null && _OptionThreeStatep.length() > 0) {
				ad = 0;
				dbCMD = "SELECT " + COL_AD_ID + " FROM " + TABLE_FORMAT_PROPS + " WHERE " + COL_AD_ID + " = " + _AdIdp + " AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.OPTION_THREE_STATE.getAttribute() + "'";
				dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
				if (dbcursor.moveToFirst()) {
					ad = dbcursor.getInt(0);
				}
				dbcursor.close();
				if (ad != 0) {
					ContentValues formatValues = new ContentValues();
					formatValues.put(COL_VALUE, _OptionThreeStatep);
					dbInst.update(TABLE_FORMAT_PROPS, formatValues, COL_AD_ID + " = ? AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.OPTION_THREE_STATE.getAttribute() + "'", new String[] {String.valueOf(ad)});
				} else {
					int adId = _AdIdp;
					String attribute = FormatAttribute.OPTION_THREE_STATE.getAttribute();
					String value = _OptionThreeStatep;
					
					ContentValues attrValues = new ContentValues();
					attrValues.put(COL_AD_ID, adId);
					attrValues.put(COL_ATTRIBUTE, attribute);
					attrValues.put(COL_VALUE, value);
					dbInst.insert(TABLE_FORMAT_PROPS, null, attrValues);

				}
			}

			if (_OptionFourStatep != null && _OptionFourStatep.length() > 0) {
				ad = 0;
				dbCMD = "SELECT " + COL_AD_ID + " FROM " + TABLE_FORMAT_PROPS + " WHERE " + COL_AD_ID + " = " + _AdIdp + " AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.OPTION_FOUR_STATE.getAttribute() + "'";
				dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
				if (dbcursor.moveToFirst()) {
					ad = dbcursor.getInt(0);
				}
				dbcursor.close();
				if (ad != 0) {
					ContentValues formatValues = new ContentValues();
					formatValues.put(COL_VALUE, _OptionFourStatep);
					dbInst.update(TABLE_FORMAT_PROPS, formatValues, COL_AD_ID + " = ? AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.OPTION_FOUR_STATE.getAttribute() + "'", new String[] {String.valueOf(ad)});
				} else {
					int adId = _AdIdp;
					String attribute = FormatAttribute.OPTION_FOUR_STATE.getAttribute();
					String value = _OptionFourStatep;
					
					ContentValues attrValues = new ContentValues();
					attrValues.put(COL_AD_ID, adId);
					attrValues.put(COL_ATTRIBUTE, attribute);
					attrValues.put(COL_VALUE, value);
					dbInst.insert(TABLE_FORMAT_PROPS, null, attrValues);

				}
			}
		} catch(Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error while inserting/updating meta data - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error while inserting/updating meta data - " + e.getMessage());
			}
		}
		
		// Always true, so the result does not tell callers whether the writes succeeded.
		return true;
	}
	
	/**
	 * Inserts one tracker row per call with tracker_counter and has_occurred at 0, skipping URLs
	 * that are null or blank after trimming. Nothing is looked up first, so two calls with the
	 * same arguments add two rows. Returns true on every path.
	 */
	public boolean addingEventTrackersToDB(int _AdIdp, String _eventKeyp, int _depthp, String _uniqueIdp, String _eventURLp) {
		try {
			SQLiteDatabase dbInst = this.getWritableDatabase();
			if (_eventURLp != null && _eventURLp.trim().length() > 0) {
				ContentValues trackerValues = new ContentValues();
				trackerValues.put(COL_AD_ID, _AdIdp);
				trackerValues.put(COL_EVENT_KEY, _eventKeyp);
				trackerValues.put(COL_DEPTH, _depthp);
				trackerValues.put(COL_UNIQUE_ID, _uniqueIdp);
				trackerValues.put(COL_EVENT_URL, _eventURLp);
				trackerValues.put(COL_TRACKER_COUNTER, 0);
				trackerValues.put(COL_HAS_OCCURRED, 0);
				dbInst.insert(TABLE_EVENT_TRACKER, null, trackerValues);
				
				MyLog.i("Fetcher/SQLHelper", "Event Tracker Records inserted for ad - " + _AdIdp + " : depth - " + _depthp + " : eventKey - " + _eventKeyp 
						+ " : uniqueId - " + _uniqueIdp + " : COL_EVENT_URL - " + _eventURLp);
			}
		} catch (Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error while inserting Trackers - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error while inserting Trackers - " + e.getMessage());
			}
		}
			
		return true;
	}
	
	// Stores the cache path of the downloaded media and marks the ad as cached
	public void downloaderToDB(String Cachepathp,int _AdIdp) {
		MyLog.d("BN_InApp/SQLHelper", "downloaderToDB() - Cachepathp - " + Cachepathp);
		try {
			SQLiteDatabase dbInst = this.getWritableDatabase();
			ContentValues modValues = new ContentValues();
			modValues.put(COL_MEDIA_CACHE, Cachepathp);
			modValues.put(COL_IS_CACHED, 1);
			modValues.put(COL_MODIFIED_TIME, System.currentTimeMillis());
			modValues.put(COL_ACCESS_TIME, System.currentTimeMillis());
			// The filter is ad_id alone, so every depth row of the ad gets the same cache path and
			// is_cached 1; updStatus is the number of rows changed, 0 when the ad is unknown.
			int updStatus = dbInst.update(TABLE_AD_DATA, modValues, COL_AD_ID + " = " + _AdIdp, null);
			MyLog.d("BN_InApp/SQLHelper", "downloaderToDB() - updStatus - " + updStatus);
		} catch(Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in downloaderToDB() - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in downloaderToDB() - " + e.getMessage());
			}
		}
	}
	
	/**
	 * Stores the local path of the companion image as the COMPANION_CACHE attribute, updating the
	 * existing row when one is found and inserting one otherwise.
	 */
	public void companionURLPathToDB(String CompanionADImagepath,int _AdIdp) {
		try {
			SQLiteDatabase dbInst = this.getWritableDatabase();
			// modValues first holds only the value so the update changes nothing else; the insert
			// branch adds ad_id and attribute to the same object.
			ContentValues modValues = new ContentValues();
			modValues.put(COL_VALUE, CompanionADImagepath);
			int ad  = 0;
			String dbCMD = "SELECT " + COL_AD_ID + " FROM " + TABLE_FORMAT_PROPS + " WHERE " + COL_AD_ID + " = " + _AdIdp + " AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.COMPANION_CACHE.getAttribute() + "'";
			SQLiteCursor dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
			if (dbcursor.moveToFirst()) {
				ad = dbcursor.getInt(0);
			}
			dbcursor.close();
			if (ad != 0) {
				dbInst.update(TABLE_FORMAT_PROPS, modValues, COL_AD_ID + " = " + _AdIdp + " AND " + COL_ATTRIBUTE + " = '" + FormatAttribute.COMPANION_CACHE.getAttribute() + "'", null);
			} else {
				modValues.put(COL_AD_ID, _AdIdp);
				modValues.put(COL_ATTRIBUTE, FormatAttribute.COMPANION_CACHE.getAttribute());
				dbInst.insert(TABLE_FORMAT_PROPS, null, modValues);
			}
		} catch(Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in companionURLPathToDB() - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in companionURLPathToDB() - " + e.getMessage());
			}
		}
	}
	
	/**
	 * Adds one to the ad's play count and refreshes its access time. The count is read from the
	 * first matching row, with no ordering, and written to every depth row of the ad, so all of
	 * them end at that value plus one, e.g. 3 becomes 4. For an unknown ad the read gives 0 and
	 * the update changes no rows.
	 */
	public void played(int _AdIdp) {
		try {
			SQLiteDatabase dbInst = this.getWritableDatabase();
			String dbCMD = "SELECT " + COL_PLAYED_COUNTER + " FROM " + TABLE_AD_DATA + " WHERE " + COL_AD_ID + " = " + _AdIdp;
			SQLiteCursor dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
			int play_count = 0;
			if(dbcursor.moveToFirst()) {
				play_count = dbcursor.getInt(0);
			}
			play_count++;
			ContentValues modValues = new ContentValues();
			modValues.put(COL_PLAYED_COUNTER, play_count);
			modValues.put(COL_ACCESS_TIME, System.currentTimeMillis());
			dbInst.update(TABLE_AD_DATA, modValues, COL_AD_ID + " = " + _AdIdp, null);
			dbcursor.close();
		} catch(Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in played() - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in played() - " + e.getMessage());
			}
		}
	}
	
	// Returns the cached media path of the ad at its deepest stored depth
	public String getMediaPath(int _AdIdp) {
		String MPath = null;
		try {
			SQLiteDatabase dbInst = this.getReadableDatabase();
			// ORDER BY depth DESC LIMIT 1 picks the deepest row, e.g. depth 2 over depth 0; the
			// result is null when no row matches or media_cache was never set.
			String dbCMD = "SELECT " + COL_MEDIA_CACHE + " FROM " + TABLE_AD_DATA + " WHERE " + COL_AD_ID + " = " + _AdIdp + " ORDER BY " + COL_DEPTH + " DESC LIMIT 1";
			SQLiteCursor dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
			if(dbcursor.moveToFirst()) {
				MPath = dbcursor.getString(0);
			} else {
				MPath = null;
			}
			MyLog.d("BN_InApp/SQLHelper", "getMediaPath() - MPath - " + MPath);
			dbcursor.close();
		} catch(Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in getMediaPath() - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in getMediaPath() - " + e.getMessage());
			}
		}
		return MPath;
	}

	/**
	 * Reads one attribute value for an ad, with the attribute name bound as a parameter. Returns
	 * null when no row exists or on error; if several rows match, the first one returned wins.
	 */
	public String getFormatPropValue(int adId, String attrName) {
		String value = null;
		try {
			SQLiteDatabase dbInst = this.getReadableDatabase();
			String dbCMD = "SELECT " + COL_VALUE + " FROM " + TABLE_FORMAT_PROPS + " WHERE " + COL_ATTRIBUTE + " = ? AND " + COL_AD_ID + " = " + adId;
			SQLiteCursor dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, new String[] {String.valueOf(attrName)});
			if (dbcursor.moveToFirst()) {
				value = dbcursor.getString(0);
			} else {
				value = null;
			}
			dbcursor.close();
		} catch(Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in getFormatPropValue() - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in getFormatPropValue() - " + e.getMessage());
			}
		}
		return value;
	}
	
	/**
	 * Maps ad_id to media_cache for rows whose access_time is older than expiryDuration
	 * milliseconds. The cutoff is now minus the duration: at now 10,000,000 and a duration of
	 * 3,600,000, rows accessed before 6,400,000 are returned. parserToDB, downloaderToDB and
	 * played refresh access_time. When an ad has several expired depth rows, put replaces the
	 * earlier entry, so the last row read decides the path.
	 */
	public SparseArray<String> getExpiredAds(long expiryDuration) {
		SparseArray<String> expiredAdsMap = new SparseArray<String>();
		try {
			SQLiteDatabase dbInst = this.getReadableDatabase();
			StringBuilder dbCMD = new StringBuilder();
			dbCMD.append("SELECT ");
			dbCMD.append(COL_AD_ID);
			dbCMD.append(", ");
			dbCMD.append(COL_MEDIA_CACHE);
			dbCMD.append(" FROM ");
			dbCMD.append(TABLE_AD_DATA);
			dbCMD.append(" WHERE ");
			dbCMD.append(COL_ACCESS_TIME);
			dbCMD.append(" < ");
			dbCMD.append(System.currentTimeMillis() - expiryDuration);
			SQLiteCursor dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD.toString(), null);
			// getCount and moveToFirst both guard the loop, so an empty result leaves the map
			// empty.
			if (dbcursor.getCount() > 0) {
				if (dbcursor.moveToFirst()) {
					while (!dbcursor.isAfterLast()) {
						expiredAdsMap.put(dbcursor.getInt(dbcursor.getColumnIndex(COL_AD_ID)), dbcursor.getString(dbcursor.getColumnIndex(COL_MEDIA_CACHE)));
						dbcursor.moveToNext();
					}
				}
			}
			dbcursor.close();
		} catch (Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in getExpiredAds() - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in getExpiredAds() - " + e.getMessage());
			}
		}
		return expiredAdsMap;
	}
	
	/**
	 * Returns the click-through URL from the ad's deepest row, or null when the ad is unknown or
	 * on error.
	 */
	public String getClickURL(int _AdIdp) {
		String clickURL = null;
		try {
			SQLiteDatabase dbInst = this.getReadableDatabase();
			String dbCMD = "SELECT " + COL_CLICK_THROUGH + " FROM " + TABLE_AD_DATA + " WHERE " + COL_AD_ID + " = " + _AdIdp + " ORDER BY " + COL_DEPTH + " DESC LIMIT 1";
			SQLiteCursor dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
			if(dbcursor.moveToFirst()) {
				clickURL = dbcursor.getString(0);
			} else {
				clickURL = null;
			}
			dbcursor.close();
		} catch(Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in getClickURL() - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in getClickURL() - " + e.getMessage());
			}
		}
		return clickURL;
	}
	
	// Returns true when no ad_data record exists for the ad at the given depth
	public boolean isNewEntry(int _AdIdp, int depth) {
		try {
			boolean isNew = false;
			SQLiteDatabase dbInst = this.getReadableDatabase();
			// acquireReference and releaseReference bracket the query so the database object holds
			// an extra reference while the cursor is in use.
			dbInst.acquireReference();
			String dbCMD = "SELECT * FROM " + TABLE_AD_DATA + " WHERE " + COL_AD_ID + " = " + _AdIdp + " AND " + COL_DEPTH + " = " + depth;
			SQLiteCursor dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
			if(dbcursor.getCount() == 0) {
				isNew = true;
			} else {
				isNew = false;
			}
			dbcursor.close();
			dbInst.releaseReference();
			return isNew;
		} catch (Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in isNewEntry() - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in isNewEntry() - " + e.getMessage());
			}
		}
		// Reached only after an exception, so a failed query reads as an existing entry.
		return false;
	}
	
	/**
	 * Lists media_cache of every ad_data row, one entry per row, so an ad stored at several depths
	 * appears once per depth and rows never downloaded add null. On an empty table isAfterLast is
	 * already true and the list stays empty.
	 */
	public ArrayList<String> getMediaFilePathList() {
		ArrayList<String> mArrayList = new ArrayList<String>();
		try {
			SQLiteDatabase dbInst = this.getReadableDatabase();
			String dbCMD = "SELECT " + COL_MEDIA_CACHE + " FROM " + TABLE_AD_DATA;
			Cursor mCursor = dbInst.rawQuery(dbCMD, null);
			mCursor.moveToFirst();
			while(!mCursor.isAfterLast()) {
				mArrayList.add(mCursor.getString(mCursor.getColumnIndex(COL_MEDIA_CACHE)));
				mCursor.moveToNext();
			}
			mCursor.close();
		} catch (Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in getMediaFilePathList() - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in getMediaFilePathList() - " + e.getMessage());
			}
		}
		return mArrayList;
	}
	
	// Checks whether the ad_data table has any records
	public boolean isReady() {
		boolean state = false;
		try {
			SQLiteDatabase dbInst = this.getReadableDatabase();
			// Loads every row only to count them; a row at any depth makes the result true, and
			// errors read as false.
			String vs_query = "SELECT * FROM " + TABLE_AD_DATA;
			SQLiteCursor vs_cursor = (SQLiteCursor)dbInst.rawQuery(vs_query, null);
			if(vs_cursor.getCount() > 0) {
				state = true;
			}
			vs_cursor.close();
		} catch(Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in isReady() - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in isReady() - " + e.getMessage());
			}
		}
		return state;
	}
	
	// Sums the play counts of the ads modified today
	public int totalPlayed() {
		int tot = 0;
		try {
			// Both sides use whole days since the epoch in UTC: integer division by 86,400,000 ms
			// turns 172,800,000 into day 2, and SQLite divides the integer column the same way.
			// Rows whose modified_time is NULL drop out, and a sum over no rows comes back NULL,
			// which getInt reads as 0.
			int currentDay = (int)(System.currentTimeMillis() / 86400000);
			SQLiteDatabase dbInst = this.getReadableDatabase();
			String dbCMD = "SELECT SUM(" + COL_PLAYED_COUNTER + ") FROM " + TABLE_AD_DATA + " WHERE " + currentDay + " - (" + COL_MODIFIED_TIME + "/86400000) = 0";
			SQLiteCursor dbcursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
			if (dbcursor.moveToFirst()){
				tot = dbcursor.getInt(0);
			}
			dbcursor.close();
		} catch(Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in totalPlayed() - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in totalPlayed() - " + e.getMessage());
			}
		}
		return tot;
	}
				
	// Decrements has_occurred for the tracking URL and deletes its records once it reaches 0
	public void isTracked(String tIUrl) {
		try {
			int ad = 0;
			String eventKey = "";
			int hasOccurred = 0;
			SQLiteDatabase dbcmds = this.getWritableDatabase();
			// Every row with this URL is lowered by one, including pending rows at 0, which go to
			// -1 and are removed later by clearEventTrackers().
			dbcmds.execSQL("UPDATE " + TABLE_EVENT_TRACKER + " SET " + COL_HAS_OCCURRED + " = " + COL_HAS_OCCURRED + "-1 WHERE " + COL_EVENT_URL + " = ?", new String[] {tIUrl});
			String dbCMD = "SELECT " + COL_AD_ID + ", " + COL_EVENT_KEY + ", " + COL_HAS_OCCURRED + " FROM " + TABLE_EVENT_TRACKER + " WHERE " + COL_EVENT_URL + " = ?";
			SQLiteCursor dbcursor = (SQLiteCursor)dbcmds.rawQuery(dbCMD, new String[] {String.valueOf(tIUrl)});
			// Only the first matching row is read, and its has_occurred alone decides the delete
			// below.
			if (dbcursor.moveToFirst()) {
				ad = dbcursor.getInt(0);
				eventKey = dbcursor.getString(1);
				hasOccurred = dbcursor.getInt(2);
			}
			dbcursor.close();
			
			MyLog.i("Fetcher/SQLHelper", "Event Tracker Records updated (isTracked) for ad - " + ad + " : eventKey - " + eventKey 
					+ " : hasOccurred - " + hasOccurred + " : url - " + tIUrl);
			
			// Example: a row raised to 1 by hasOccurred drops to 0 here and every row sharing the
			// URL is deleted; a row at 2 drops to 1 and stays, so the fetch methods return it
			// again.
			if (hasOccurred == 0) {
				int count = dbcmds.delete(TABLE_EVENT_TRACKER, COL_EVENT_URL + " = ?", new String[] {String.valueOf(tIUrl)});
				MyLog.d("Fetcher/SQLHelper", "Event Tracker Records (isTracked) for tracker - " + COL_EVENT_KEY + " : " + eventKey + " - "
						+ COL_EVENT_URL + " : " + tIUrl + " - Deleted Count : " + count + " records deleted just now");
			}
			
			// The query after the delete only logs what is left for this URL and changes nothing.
			SQLiteDatabase dbInst = this.getReadableDatabase();
			dbCMD = "SELECT " + COL_EVENT_URL + ", " + COL_EVENT_KEY + ", " + COL_HAS_OCCURRED + " FROM " + TABLE_EVENT_TRACKER + " WHERE " + COL_EVENT_URL + " = ?";
			Cursor mCursor = dbInst.rawQuery(dbCMD, new String[] {String.valueOf(tIUrl)});
			mCursor.moveToFirst();
			MyLog.d("Fetcher/SQLHelper", "isTracked - Cursor count - " + mCursor.getCount());
			while(!mCursor.isAfterLast()) {
				MyLog.d("Fetcher/SQLHelper", "isTracked - Cursor position : " + mCursor.getPosition() + " - " + COL_EVENT_KEY + " : " + mCursor.getString(mCursor.getColumnIndex(COL_EVENT_KEY)) 
						+ " - " + COL_HAS_OCCURRED + " : " + mCursor.getString(mCursor.getColumnIndex(COL_HAS_OCCURRED)) + " - " + COL_EVENT_URL + " : " + mCursor.getString(mCursor.getColumnIndex(COL_EVENT_URL)));
				mCursor.moveToNext();
			}
			mCursor.close();
		} catch (Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in isTracked() - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in isTracked() - " + e.getMessage());
			}
		}
	}
	
	/**
	 * Removes every tracker row whatever its state; ad_data and format_props are untouched.
	 */
	public void clearAllEventTrackers() {
		try {
			SQLiteDatabase dbInst = this.getWritableDatabase();
			dbInst.delete(TABLE_EVENT_TRACKER, null, null);
		} catch (Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in clearAllEventTrackers() - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in clearAllEventTrackers() - " + e.getMessage());
			}
		}
	}
	
	/**
	 * Joins the ids with commas, e.g. {"12", "15"} gives ad_id IN (12, 15), and deletes the
	 * trackers of those ads. The ids go into the SQL text as given, so each must be a plain
	 * numeric id; a null array throws inside the try and is only logged.
	 */
	public void clearEventTrackers(String[] adIds) {
		try {
			SQLiteDatabase dbInst = this.getWritableDatabase();
			String delAds = "";
			for (int i = 0; i < adIds.length; i++) {
				if (i == 0) {
					delAds += adIds[i];
				} else {
					delAds += ", " + adIds[i];
				}
			}
			int count = dbInst.delete(TABLE_EVENT_TRACKER, COL_AD_ID + " IN (" + delAds + ")", null);
			MyLog.d("Fetcher/SQLHelper", "Event Tracker Records for selected Ad IDs - " + count + " records deleted just now");
		} catch (Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in clearEventTrackers(adIds) - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in clearEventTrackers(adIds) - " + e.getMessage());
			}
		}
	}

	/**
	 * Prunes tracker rows that are still pending or were consumed by isTracked, then logs the keys
	 * of the rows left, which are those waiting to be sent.
	 */
	public void clearEventTrackers() {
		try {
			SQLiteDatabase dbInst = this.getWritableDatabase();
			int count = dbInst.delete(TABLE_EVENT_TRACKER, COL_HAS_OCCURRED + " <= 0", null); // deletes the rows where has_occurred is 0 or less
			
			MyLog.d("Fetcher/SQLHelper", "Event Tracker Records for stateless & completed trackers - " + count + " records deleted just now");
			
			SQLiteDatabase dbInst1 = this.getReadableDatabase();
			String dbCMD = "SELECT " + COL_EVENT_URL + ", " + COL_EVENT_KEY + " FROM " + TABLE_EVENT_TRACKER;
			// This query only logs and changes nothing.
			Cursor mCursor = dbInst1.rawQuery(dbCMD, null);
			mCursor.moveToFirst();
			MyLog.d("Fetcher/SQLHelper", "Remaining Events - Cursor count - " + mCursor.getCount());
			while(!mCursor.isAfterLast()) {
				MyLog.d("Fetcher/SQLHelper", "Remaining Events - Cursor position : " + mCursor.getPosition() 
						+ " - " + COL_EVENT_KEY + " : " + mCursor.getString(mCursor.getColumnIndex(COL_EVENT_KEY)));
				mCursor.moveToNext();
			}
			mCursor.close();
		} catch (Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in clearEventTrackers() - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in clearEventTrackers() - " + e.getMessage());
			}
		}
	}
	
	// Finds the pending tracking URL for the ad and event, appends the answer log to it
	// and stores it as a new tracker record marked as occurred
	public void hasOccurred(int adPlayed, String key, String answerLog) {
		try {
			String eventURL;
			String urlTobeEdited = null;
			eventURL = null;
			SQLiteDatabase dbInst = null;
			String dbCMD = null;
			SQLiteCursor dbcursor = null;
			dbInst = this.getReadableDatabase();
			// Only a pending row, with has_occurred 0, is picked; if several match, the first one
			// returned is used.
			dbCMD = "SELECT " + COL_EVENT_URL + " FROM " + TABLE_EVENT_TRACKER + " WHERE " + COL_AD_ID + " = " + adPlayed + " AND " + COL_EVENT_KEY + " = ? AND " + COL_HAS_OCCURRED + " = 0";
			dbcursor = (SQLiteCursor) dbInst.rawQuery(dbCMD, new String[] {String.valueOf(key)});
			if (dbcursor.moveToFirst()) {
				urlTobeEdited = dbcursor.getString(0);
			} else {
				urlTobeEdited = null;
			}
			if (urlTobeEdited != null) {
				// The answer log is URL-encoded and appended as an ai= field with ';' separators:
				// "base;" becomes "base;ai=<encoded>;", and "base" first gets the missing ';'.
				if (urlTobeEdited.trim().endsWith(";")) {
					eventURL = urlTobeEdited + "ai=" + URLEncoder.encode(answerLog) + ";";
				} else {
					eventURL = urlTobeEdited + ";ai=" + URLEncoder.encode(answerLog) + ";";
				}
				dbcursor.close();
				SQLiteDatabase newDbInstance = this.getWritableDatabase();
				// The new row carries has_occurred 1 but no depth, tracker_counter or unique_id,
				// and the pending row it was built from stays at 0.
				ContentValues trackerValues = new ContentValues();
				trackerValues.put(COL_AD_ID, adPlayed);
				trackerValues.put(COL_EVENT_KEY, key);
				trackerValues.put(COL_EVENT_URL, eventURL);
				trackerValues.put(COL_HAS_OCCURRED, 1);
				newDbInstance.insert(TABLE_EVENT_TRACKER, null, trackerValues);
			} else {
				dbcursor.close();
			}
			// With no pending row, eventURL stays null, nothing is inserted and the log shows
			// null.
			MyLog.d("Fetcher/SQLHelper", "New Field appended : ai = " + answerLog);
			MyLog.d("Fetcher/SQLHelper", "Updated URL - " + eventURL);
		} catch (Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in hasOccurred(with answerLog) - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in hasOccurred(with answerLog) - " + e.getMessage());
			}
		}
	}
	
	/**
	 * Marks the pending rows for the ad and event key as occurred, raising has_occurred from 0 to
	 * 1. The has_occurred = 0 filter makes a repeated call change nothing while those rows stay
	 * above 0.
	 */
	public void hasOccurred(int adPlayed, String key) {
		try {
			SQLiteDatabase newDbInstance = this.getWritableDatabase();
			// tracker_counter is lowered in SQL, so a row whose counter was never set by
			// setTrackCount goes from 0 to -1.
			String s = "UPDATE " + TABLE_EVENT_TRACKER + " SET " + COL_HAS_OCCURRED + " = " + COL_HAS_OCCURRED + "+1, " + COL_TRACKER_COUNTER + " = " + COL_TRACKER_COUNTER + "-1" + " WHERE "
					+ COL_AD_ID + " = ? AND " + COL_EVENT_KEY + " = ? AND " + COL_HAS_OCCURRED + " = 0";
			newDbInstance.execSQL(s, new String[] { String.valueOf(adPlayed), key });
			
			MyLog.i("Fetcher/SQLHelper", "Event Tracker Records updated (" + COL_HAS_OCCURRED + ") for ad - " + adPlayed + " : eventKey - " + key);
			
			SQLiteDatabase dbInst = this.getReadableDatabase();
			// This query only logs the rows for the ad and key after the update.
			String dbCMD = "SELECT " + COL_EVENT_URL + ", " + COL_EVENT_KEY + ", " + COL_HAS_OCCURRED + " FROM " + TABLE_EVENT_TRACKER + " WHERE " + COL_AD_ID + " = " + adPlayed + " AND " + COL_EVENT_KEY + " = ?";
			Cursor mCursor = dbInst.rawQuery(dbCMD, new String[] { String.valueOf(key) });
			mCursor.moveToFirst();
			MyLog.d("Fetcher/SQLHelper", "Has Occurred - Cursor count - " + mCursor.getCount());
			while(!mCursor.isAfterLast()) {
				MyLog.d("Fetcher/SQLHelper", "Has Occurred - Cursor position : " + mCursor.getPosition() + " - " + COL_EVENT_KEY + " : " + mCursor.getString(mCursor.getColumnIndex(COL_EVENT_KEY)) 
						+ " - " + COL_HAS_OCCURRED + " : " + mCursor.getString(mCursor.getColumnIndex(COL_HAS_OCCURRED)) + " - " + COL_EVENT_URL + " : " + mCursor.getString(mCursor.getColumnIndex(COL_EVENT_URL)) );
				mCursor.moveToNext();
			}
			mCursor.close();
		} catch (Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in hasOccurred(no answerLog) - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in hasOccurred(no answerLog) - " + e.getMessage());
			}
		}
	}
	
	// Stores the tracker count for all event trackers of the ad
	public void setTrackCount(int ad_played, int _CapValue) {
		try {
			SQLiteDatabase dbInst = this.getWritableDatabase();
			ContentValues trackerValues = new ContentValues();
			trackerValues.put(COL_TRACKER_COUNTER, _CapValue);
			// Applies to every tracker row of the ad across keys and depths; trackers added later
			// by addingEventTrackersToDB start again at 0.
			dbInst.update(TABLE_EVENT_TRACKER, trackerValues, COL_AD_ID + " = " + ad_played, null);
		} catch (Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in setTrackCount() - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in setTrackCount() - " + e.getMessage());
				
			}
		}
	}
	
	/**
	 * Collects the URLs of occurred trackers, those with has_occurred above 0, except depth-0
	 * impression trackers, which fetchImpressionTrackers returns instead. A row appears once
	 * however high its has_occurred count is.
	 */
	public ArrayList<String> fetchOccurredEvents() {
		ArrayList<String> mArrayList = new ArrayList<String>();
		try {
			SQLiteDatabase dbInst = this.getReadableDatabase();
			// The two OR branches split on the key: any key other than the impression key, or the
			// impression key only when depth is above 0.
			String dbCMD = "SELECT " + COL_EVENT_URL + ", " + COL_EVENT_KEY + " FROM " + TABLE_EVENT_TRACKER + " WHERE (" + COL_HAS_OCCURRED + " > 0 AND " + COL_EVENT_KEY + " NOT IN ('" + Tracker.IMPRESSION_URL.getKey() + "')) "
					+ "OR (" + COL_HAS_OCCURRED + " > 0 AND " + COL_EVENT_KEY + " IN ('" + Tracker.IMPRESSION_URL.getKey() + "') AND " + COL_DEPTH + " > 0)";
			Cursor mCursor = dbInst.rawQuery(dbCMD, null);
			mCursor.moveToFirst();
			MyLog.i("Fetcher/SQLHelper", "fetchOccurredEvents - Cursor count - " + mCursor.getCount());
			while(!mCursor.isAfterLast()) {
				MyLog.i("Fetcher/SQLHelper", "fetchOccurredEvents - Cursor position : " + mCursor.getPosition() + " - " + COL_EVENT_KEY + " : " + mCursor.getString(mCursor.getColumnIndex(COL_EVENT_KEY)));
				mArrayList.add(mCursor.getString(mCursor.getColumnIndex(COL_EVENT_URL)));
				mCursor.moveToNext();
			}
			mCursor.close();
		} catch (Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in fetchOccurredEvents() - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in fetchOccurredEvents() - " + e.getMessage());
			}
		}
		MyLog.i("Fetcher/SQLHelper", "fetchOccurredEvents - list size - " + mArrayList.size());
		return mArrayList;
	}
	
	/**
	 * Returns the URLs of occurred impression trackers stored at depth 0, the rows
	 * fetchOccurredEvents leaves out. The per-row logging does not affect the list.
	 */
	public ArrayList<String> fetchImpressionTrackers() {
		ArrayList<String> mArrayList = new ArrayList<String>();
		try {
			SQLiteDatabase dbInst = this.getReadableDatabase();
			String dbCMD = "SELECT " + COL_AD_ID +", " + COL_EVENT_KEY + ", " + COL_HAS_OCCURRED + ", " + COL_EVENT_URL + " FROM " + TABLE_EVENT_TRACKER + " WHERE " + COL_HAS_OCCURRED + " > 0 "
					+ "AND " + COL_DEPTH + " = 0 AND " + COL_EVENT_KEY + " IN ('" + Tracker.IMPRESSION_URL.getKey() + "')";
			Cursor mCursor = dbInst.rawQuery(dbCMD, null);
			mCursor.moveToFirst();
			MyLog.i("Fetcher/SQLHelper", "fetchImpressionTrackers - Cursor count - " + mCursor.getCount());
			while(!mCursor.isAfterLast()) {
				MyLog.d("Fetcher/SQLHelper", "fetchImpressionTrackers - Cursor position - " + mCursor.getPosition());
				MyLog.d("Fetcher/SQLHelper", "fetchImpressionTrackers - ad - " + mCursor.getString(mCursor.getColumnIndex(COL_AD_ID)));
				MyLog.d("Fetcher/SQLHelper", "fetchImpressionTrackers - event key - " + mCursor.getString(mCursor.getColumnIndex(COL_EVENT_KEY)));
				MyLog.d("Fetcher/SQLHelper", "fetchImpressionTrackers - to be trigger count - " + mCursor.getString(mCursor.getColumnIndex(COL_HAS_OCCURRED)));
				MyLog.d("Fetcher/SQLHelper", "fetchImpressionTrackers - url - " + mCursor.getString(mCursor.getColumnIndex(COL_EVENT_URL)));
				mArrayList.add(mCursor.getString(mCursor.getColumnIndex(COL_EVENT_URL)));
				mCursor.moveToNext();
			}
			mCursor.close();
		} catch (Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in fetchImpressionTrackers() - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in fetchImpressionTrackers() - " + e.getMessage());
			}
		}
		MyLog.i("Fetcher/SQLHelper", "fetchImpressionTrackers - list size - " + mArrayList.size());
		return mArrayList;
	}
	
	/**
	 * Returns is_cached of the first matching row: 1 once downloaderToDB has run, and 0 after
	 * parserToDB resets it, when the ad is unknown, or on error.
	 */
	public int isDownloaded(int _AdIdp) {
		int isDownloadedValue = 0;
		try {
			SQLiteDatabase dbInst = this.getReadableDatabase();
			String dbCMD = "SELECT " + COL_IS_CACHED + " FROM " + TABLE_AD_DATA + " WHERE " + COL_AD_ID + " = " + _AdIdp;
			SQLiteCursor dbCursor = (SQLiteCursor)dbInst.rawQuery(dbCMD, null);
			if (dbCursor.moveToFirst()) {
				isDownloadedValue = dbCursor.getInt(0);
			}
			dbCursor.close();
		} catch (Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in isDownloaded() - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in isDownloaded() - " + e.getMessage());
			}
		}
		return isDownloadedValue;
	}
	
	/**
	 * Empties ad_data and format_props but leaves event_tracker, which clearAllEventTrackers and
	 * clearEventTrackers handle.
	 */
	public void clearVASTRecords() {
		try {
			SQLiteDatabase dbInst = this.getWritableDatabase();
			int count = dbInst.delete(TABLE_AD_DATA, null, null);
			
			MyLog.d("Fetcher/SQLHelper", "VAST Records - " + count + " records deleted just now");
			
			count = dbInst.delete(TABLE_FORMAT_PROPS, null, null);
			
			MyLog.d("Fetcher/SQLHelper", "Format Props Records - " + count + " records deleted just now");
		} catch (Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in clearVASTRecords() - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in clearVASTRecords() - " + e.getMessage());
			}
		}
	}
	
	/**
	 * Deletes the listed ads' ad_data and format_props rows using the same comma-joined IN list as
	 * clearEventTrackers(String[]), e.g. {"7"} gives ad_id IN (7); their tracker rows are kept.
	 */
	public void clearVASTRecords(String[] adIds) {
		try {
			SQLiteDatabase dbInst = this.getWritableDatabase();
			String delAds = "";
			for (int i = 0; i < adIds.length; i++) {
				if (i == 0) {
					delAds += adIds[i];
				} else {
					delAds += ", " + adIds[i];
				}
			}
			MyLog.d("Fetcher/SQLHelper", "delAds - " + delAds);
			int count = dbInst.delete(TABLE_AD_DATA, COL_AD_ID + " IN (" + delAds + ")", null);
			
			MyLog.d("Fetcher/SQLHelper", "VAST Records for selected Ad IDs - " + count + " records deleted just now");
			
			count = dbInst.delete(TABLE_FORMAT_PROPS, COL_AD_ID + " IN (" + delAds + ")", null);
			
			MyLog.d("Fetcher/SQLHelper", "Format Props for selected Ad IDs - " + count + " records deleted just now");
			
			// The follow-up query only logs ids that still have ad_data rows after the delete and
			// changes nothing.
			SQLiteDatabase dbInst1 = this.getReadableDatabase();
			StringBuilder dbCMD = new StringBuilder();
			dbCMD.append("SELECT ");
			dbCMD.append(COL_AD_ID);
			dbCMD.append(", ");
			dbCMD.append(COL_MEDIA_CACHE);
			dbCMD.append(" FROM ");
			dbCMD.append(TABLE_AD_DATA);
			dbCMD.append(" WHERE ");
			dbCMD.append(COL_AD_ID);
			dbCMD.append(" IN (");
			dbCMD.append(delAds);
			dbCMD.append(")");
			SQLiteCursor dbcursor = (SQLiteCursor)dbInst1.rawQuery(dbCMD.toString(), null);
			if (dbcursor.getCount() > 0) {
				if (dbcursor.moveToFirst()) {
					while (!dbcursor.isAfterLast()) {
						MyLog.d("Fetcher/SQLHelper", "Not deleted Ads - id = " + dbcursor.getInt(dbcursor.getColumnIndex(COL_AD_ID)));
						dbcursor.moveToNext();
					}
				}
			}
			dbcursor.close();
		} catch (Exception e) {
			StackTraceElement[] stackArray = e.getStackTrace();
			if (stackArray != null && stackArray[0] != null) {
				MyLog.e("Fetcher/SQLHelper", "Error in clearVASTRecords() - " + e.getMessage() + " - " 
						+ stackArray[0].getClassName() + "::" + stackArray[0].getMethodName() + " - " + stackArray[0].getLineNumber());
			} else {
				MyLog.e("Fetcher/SQLHelper", "Error in clearVASTRecords() - " + e.getMessage());
			}
		}
	}
	
}
