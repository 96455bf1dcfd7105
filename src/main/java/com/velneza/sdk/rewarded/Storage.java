/*
 * Keeps rewarded ads in an SQLite table with one row per rguid and offer id pair; the UNIQUE ...
 * ON CONFLICT REPLACE clause makes a second insert of a pair replace the old row. addPendingAd
 * inserts rows due 30 seconds later. updateAdState moves rows between states and may set a new due
 * time or reward, and the remove methods delete by pair. Every read goes through getAdsWithQuery,
 * which turns rows into AdItem objects. Times are epoch milliseconds.
 */
package com.velneza.sdk.rewarded;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.rewarded.AdItem.State;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * RewardedManager persistent storage.
 */
public class Storage extends SQLiteOpenHelper {

	// Database
	private static final String DB_NAME = "rewarded_ads.db";
	private static final String DB_TABLE_NAME = "rewarded_ads";
	/**
	 * Seconds until a new row is first due.
	 */
	private static final Integer DEFAULT_POLLING_TIME = 30;

	// ..Version
	private static final Integer DB_VERSION = 2;

	// ..Columns
	private static final String DB_COLUMN_STATE = "state";
	private static final String DB_COLUMN_RGUID = "rguid";
	private static final String DB_COLUMN_OFFER_ID = "offer_id";
	private static final String DB_COLUMN_UPDATE_TIME = "next_update_time";
	private static final String DB_COLUMN_REWARD_TOKENS = "reward_tokens";
	private static final String DB_COLUMN_REWARD_TOKENS_NAME = "reward_tokens_name";

	// ..Querries
	private static final String DB_QUERY_CREATE_TABLE ="CREATE TABLE " + DB_TABLE_NAME +" (" +
			DB_COLUMN_STATE + " INTEGER(8), " +
			DB_COLUMN_RGUID + " VARCHAR(255), " +
			DB_COLUMN_OFFER_ID + " VARCHAR(255), " +
			DB_COLUMN_UPDATE_TIME + " INTEGER, " +
			DB_COLUMN_REWARD_TOKENS + " INTEGER, " +
			DB_COLUMN_REWARD_TOKENS_NAME + " VARCHAR(255), " +
			"UNIQUE(" + DB_COLUMN_RGUID + ", " + DB_COLUMN_OFFER_ID + ") ON CONFLICT REPLACE" +
			");";

	/**
	 * Uses the application context, so the helper keeps no reference to the context passed in.
	 */
	Storage(Context context) {
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
	}

	/**
	 * Returns false when insert reports -1. Inserting a pair already stored replaces that row,
	 * resetting it to Pending with no reward.
	 */
	Boolean addPendingAd(AdItem item){
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(DB_COLUMN_STATE, item.getState().getValue());
		values.put(DB_COLUMN_RGUID, item.getRguid());
		values.put(DB_COLUMN_OFFER_ID, item.getOfferId());
		Long nextUpdate = new Date().getTime() + DEFAULT_POLLING_TIME * 1000;
		values.put(DB_COLUMN_UPDATE_TIME, nextUpdate);

		if (db.insert(DB_TABLE_NAME, null, values) < 0) {
			AgLog.e("Could not save ad");
			return false;
		}
		return true;
	}

	/**
	 * Returns an empty list when nothing matches. Reward tokens are read with an explicit null
	 * check so a row without a reward keeps a null count.
	 */
	Collection<AdItem> getAdsWithQuery(String query, String selectionArgs[]){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(query, selectionArgs);
		ArrayList<AdItem> rv = new ArrayList<AdItem>();

		if(c.moveToFirst()) {
			do {
				// A stored state outside 0 to 5 throws ArrayIndexOutOfBoundsException here.
				AdItem item = new AdItem(State.values()[c.getInt(c.getColumnIndex(DB_COLUMN_STATE))],
						c.getString(c.getColumnIndex(DB_COLUMN_RGUID)),
						c.getString(c.getColumnIndex(DB_COLUMN_OFFER_ID)),
						c.getLong(c.getColumnIndex(DB_COLUMN_UPDATE_TIME)));
				int tokens = c.getColumnIndex(DB_COLUMN_REWARD_TOKENS);
				item.setReward(c.isNull(tokens) ? null : c.getInt(tokens),
						c.getString(c.getColumnIndex(DB_COLUMN_REWARD_TOKENS_NAME)));
				rv.add(item);
			} while (c.moveToNext());
		}
		c.close();

		return rv;
	}

	Collection<AdItem> getAds() {
		return getAdsWithQuery("SELECT * FROM " + DB_TABLE_NAME + " ORDER BY " +
					DB_COLUMN_UPDATE_TIME,
			null);
	}

	/**
	 * Due rows are Pending with a time at or before now, or no time at all. The bound string
	 * arguments compare as numbers because both columns have INTEGER affinity.
	 */
	Collection<AdItem> getExpiredPendingAds() {
		return getAdsWithQuery("SELECT * FROM " + DB_TABLE_NAME + " WHERE " +
						DB_COLUMN_STATE + " = ? " +
						" AND (" + DB_COLUMN_UPDATE_TIME + " <= ? OR " + DB_COLUMN_UPDATE_TIME + " IS NULL) ORDER BY " +
						DB_COLUMN_UPDATE_TIME,
				new String[] {
						Integer.toString(AdItem.State.Pending.getValue()),
						Long.toString(new Date().getTime())
				});
	}

	/**
	 * Ascending time order lets RewardedManager treat the first row as the next one due.
	 */
	Collection<AdItem> getAdsWithState(State state) {
		return getAdsWithQuery("SELECT * FROM " + DB_TABLE_NAME + " WHERE " +
						DB_COLUMN_STATE + " = ? " +
						" ORDER BY " +
						DB_COLUMN_UPDATE_TIME,
				new String[] {
						Integer.toString(state.getValue())
				});
	}

	/**
	 * Returns 0 or 1, since the table allows one row per pair.
	 */
	int removeAd(AdItem item){
		SQLiteDatabase db = this.getWritableDatabase();

		return db.delete(DB_TABLE_NAME,
				DB_COLUMN_RGUID + " = ? AND " + DB_COLUMN_OFFER_ID + " = ?",
				new String[] { item.getRguid(), item.getOfferId() });
	}

	/**
	 * Sums removeAd results, so the count excludes pairs already gone.
	 */
	int removeAds(Collection<AdItem> items){
		int cnt = 0;
		for (AdItem item : items)
			cnt+= removeAd(item);
		return cnt;
	}

	/**
	 * updateDelay is in seconds: 15 stores now + 15,000 ms. Null or a value of 0 or less keeps the
	 * stored time; null tokens or name keep the stored ones. Returns false when no row matches the
	 * pair.
	 */
	Boolean updateAdState(String rguid, String offer_id, State state, @Nullable Integer updateDelay, @Nullable Integer rewardTokens, @Nullable String rewardTokensName){
		SQLiteDatabase db = this.getReadableDatabase();

		ContentValues values = new ContentValues();
		// The state is always written; the other columns are added only when given.
		values.put(DB_COLUMN_STATE, state.getValue());

		if(updateDelay != null && updateDelay > 0) {
			Long updateTime = new Date().getTime() + updateDelay * 1000;
			values.put(DB_COLUMN_UPDATE_TIME, updateTime);
		}

		if(rewardTokens != null) {
			values.put(DB_COLUMN_REWARD_TOKENS, rewardTokens);
		}

		if(rewardTokensName != null) {
			values.put(DB_COLUMN_REWARD_TOKENS_NAME, rewardTokensName);
		}

		String where = DB_COLUMN_RGUID + " = ? AND " + DB_COLUMN_OFFER_ID + " = ?";
		String[] whereArgs = { rguid, offer_id };

		int c = db.update(DB_TABLE_NAME, values, where, whereArgs);
		if(c <= 0) {
			AgLog.e("Failed to update rewarded ad");
			return false;
		}

		return true;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only for a new database and already includes the token name column.
		db.execSQL(DB_QUERY_CREATE_TABLE);
	}

	/**
	 * Version 2 added the token name column.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading from version 1 adds the name column; existing rows read back a null name.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE " + DB_TABLE_NAME + " ADD COLUMN " + DB_COLUMN_REWARD_TOKENS_NAME + " VARCHAR(255)");
		}
	}
}
