/*
 * SQLite store for download records, one row per Download keyed by its NotifyID. The constructor
 * opens a writable handle into the static database field, which every query method here reads, so
 * a Database must be constructed before any of them runs. Rows are read back into Download objects
 * by column position, which depends on the column order set in onCreate. The date column is
 * written only on insert and makes GetDownloads return the newest first.
 */
package dev.env.hdvideodownloaderall.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;

public class Database extends SQLiteOpenHelper {

	public static final String DB_NAME = "Downloads.db";
	public static final String Downloads_TABLE = "Downloads";
	public static final String C_ID = "id";
	public static final String C_VideoID = "vid";
	public static final String C_URL = "url";
	public static final String C_Title = "title";
	public static final String C_FileName = "filename";
	public static final String C_Status = "status";
	public static final String C_TotalBytes = "tBytes";
	public static final String C_Downloaded = "downloaded";
	public static final String C_TStatus = "tstatus";
	public static final String C_Speed = "speed";
	public static final String C_AddDate = "date";
	public static final String C_quality = "quality";
	public static final int VERSION = 2;

	/**
	 * Static, so all instances share one handle and each constructor call replaces it.
	 */
	public static SQLiteDatabase database;
	public Context context;


	public Database(Context context) {
		super(context, DB_NAME, null, VERSION);
		this.context = context;
		database = getWritableDatabase();
	}


	public void onCreate(SQLiteDatabase db) {
		// Dropping the table first means onCreate always leaves a fresh, empty table.
		db.execSQL("drop table if exists " + Downloads_TABLE + ";");

		db.execSQL("create table " + Downloads_TABLE + " (" + C_ID + " integer primary key not null," + C_VideoID
				+ " text," + C_URL + " text," + C_Title + " text," + C_FileName + " text," + C_Status + " integer, "
				+ C_TotalBytes + " integer," + C_Downloaded + " integer, " + C_TStatus + " text, " + C_Speed
				+ " integer, " + C_quality + " integer, " + C_AddDate + " integer);");

	}


	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String alterQuery = "ALTER TABLE " + Downloads_TABLE + " ADD COLUMN ";
		// Upgrading from version 1 appends the date column; reads use only indexes 0 to 10, so
		// they do not depend on where it lands.
		if (oldVersion == 1)
			db.execSQL(alterQuery + C_AddDate + " integer;");


	}


	/**
	 * Returns null when database is unset; otherwise an array sized to the row count, empty when
	 * there are no rows.
	 */
	public Download[] GetDownloads() {
		Download[] downloads = null;
		if (database != null) {
			Cursor cu;
			cu = database.rawQuery("SELECT * FROM " + Downloads_TABLE + " ORDER BY " + C_AddDate + " DESC", null);
			downloads = new Download[cu.getCount()];
			// On an empty cursor moveToFirst returns false, and the count check below then skips
			// the loop.
			cu.moveToFirst();
			int Index = 0;
			if (cu != null && cu.getCount() > 0) {
				do {
					Download download = new Download();
					// Column 0 is the id, read back as NotifyID; the other indexes follow the
					// order in onCreate.
					download.NotifyID = cu.getInt(0);
					download.videoID = cu.getString(1);
					download.URL = cu.getString(2);
					download.Title = cu.getString(3);
					download.fileName = cu.getString(4);
					download.Status = cu.getInt(5);
					download.TotalBytes = cu.getLong(6);
					download.Downloaded = cu.getLong(7);
					download.TStatus = cu.getString(8);
					download.Speed = cu.getInt(9);
					download.Quality = cu.getInt(10);
					downloads[Index] = download;
					Index++;
				}
				while (cu.moveToNext());
			}
			cu.close();
		}
		return downloads;
	}

	/**
	 * Returns null when no row has that id or database is unset.
	 */
	public Download GetDownloadById(int id) {
		Download download = null;
		if (database != null) {
			Cursor cu;
			cu = database.rawQuery("SELECT * FROM " + Downloads_TABLE + " WHERE (" + C_ID + " = " + id + ")", null);
			download = null;
			cu.moveToFirst();
			if (cu != null && cu.getCount() > 0) {
				download = new Download();
				download.NotifyID = cu.getInt(0);
				download.videoID = cu.getString(1);
				download.URL = cu.getString(2);
				download.Title = cu.getString(3);
				download.fileName = cu.getString(4);
				download.Status = cu.getInt(5);
				download.TotalBytes = cu.getLong(6);
				download.Downloaded = cu.getLong(7);
				download.TStatus = cu.getString(8);
				download.Speed = cu.getInt(9);
				download.Quality = cu.getInt(10);
			}
			cu.close();
		}
		return download;
	}

	/**
	 * Inserts only when no row already has this NotifyID: it returns false for a duplicate and
	 * true after an insert. insertOrThrow throws on a failed insert instead of returning -1.
	 */
	public Boolean AddDownload(Download download) {
		Boolean b;
		Cursor cu = database.rawQuery("SELECT * FROM " + Downloads_TABLE + " WHERE " + C_ID + " = " + download.NotifyID, null);

		if (cu != null && cu.getCount() > 0) {
			cu.close();
			b = false;
		} else {
			cu.close();
			ContentValues args = new ContentValues();
			args.put(C_ID, download.NotifyID);
			args.put(C_VideoID, download.videoID);
			args.put(C_URL, download.URL);
			args.put(C_Title, download.Title);
			args.put(C_FileName, download.fileName);
			args.put(C_Status, download.Status);
			args.put(C_TotalBytes, download.TotalBytes);
			args.put(C_Downloaded, download.Downloaded);
			args.put(C_TStatus, download.TStatus);
			args.put(C_Speed, download.Speed);
			args.put(C_quality, download.Quality);
			// Insert time in milliseconds; UpdateDownload never writes it, so the list order
			// follows when each download was first added.
			args.put(C_AddDate, Calendar.getInstance().getTimeInMillis());
			database.insertOrThrow(Downloads_TABLE, C_ID, args);
			b = true;
		}
		return b;
	}

	public void UpdateDownload(Download download) {
		ContentValues args = new ContentValues();
		args.put(C_VideoID, download.videoID);
		args.put(C_URL, download.URL);
		args.put(C_Title, download.Title);
		args.put(C_FileName, download.fileName);
		args.put(C_Status, download.Status);
		args.put(C_TotalBytes, download.TotalBytes);
		args.put(C_Downloaded, download.Downloaded);
		args.put(C_TStatus, download.TStatus);
		args.put(C_Speed, download.Speed);
		args.put(C_quality, download.Quality);
		// Matches by NotifyID; a record that was never added updates no rows.
		database.update(Downloads_TABLE, args, C_ID + " = ?", new String[]{Integer.toString(download.NotifyID)});
	}

	public void DeleteDownload(int Id) {
		database.execSQL("DELETE FROM " + Downloads_TABLE + " WHERE (" + C_ID + " = " + Id + ")");
	}

	public void Clear() {
		database.execSQL("DELETE FROM " + Downloads_TABLE);
	}

	public void DeleteCompleted() {
		// Status 1 is Download.COMPLETE.
		database.execSQL("DELETE FROM " + Downloads_TABLE + " WHERE (" + C_Status + " = 1)");
	}

	/**
	 * Looks up a string resource by name at run time; getIdentifier gives 0 for an unknown name,
	 * and getString then throws.
	 */
	public String getString(String resName) {
		return context.getString(context.getResources().getIdentifier(resName, "string", context.getPackageName()));
	}

	/**
	 * Returns an open cursor holding at most one completed row for that id; the caller must close
	 * it.
	 */
	public Cursor getplaylist(int id) {
		Log.i("id", "" + id);
		Cursor cu;
		cu = database.rawQuery("SELECT * FROM " + Downloads_TABLE + " WHERE " + C_Status + "=1" + " AND " + C_ID + "=" + id
				+ " ORDER BY " + C_AddDate + " DESC", null);
		return cu;
	}
}
