/*
 * Checks Database's stored order, its refusal of duplicate ids, updates and deletes, and its
 * upgrade of a version-1 table. Rows are keyed by NotifyID; rows added later read first.
 */
package dev.env.hdvideodownloaderall.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static Download download(int id, int status) {
		Download d = new Download();
		d.NotifyID = id;
		d.Status = status;
		// The path only needs to be distinct; no file is written.
		d.fileName = "/sdcard/" + id + ".mp4";
		return d;
	}

	private static List<Integer> ids(Database db) {
		// Keeps GetDownloads' order, so the list shows newest first.
		List<Integer> ids = new ArrayList<>();
		for (Download d : db.GetDownloads()) {
			ids.add(d.NotifyID);
		}
		return ids;
	}

	@Test
	public void storeKeepsNewestFirstRefusesTakenIdsAndUpdatesAndDeletes() throws Exception {
		Database db = new Database(app);
		assertTrue(db.AddDownload(download(1, 1)));
		// The pause gives the second row a later date, since ordering by date cannot separate rows
		// added within the same millisecond.
		Thread.sleep(5);
		assertTrue(db.AddDownload(download(2, 0)));
		// A taken NotifyID returns false and leaves the first row as it was.
		assertFalse(db.AddDownload(download(1, 0)));
		assertEquals(Arrays.asList(2, 1), ids(db));
		// Status 1 is stored and read back as COMPLETE.
		assertEquals(Download.COMPLETE, db.GetDownloadById(1).Status);
		assertNull(db.GetDownloadById(3));

		Download running = download(2, 0);
		running.Downloaded = 300;
		running.TStatus = "Downloading";
		db.UpdateDownload(running);
		assertEquals(300, db.GetDownloadById(2).Downloaded);
		// Updating row 2 changes its fields but not its place.
		assertEquals(Arrays.asList(2, 1), ids(db));

		// getplaylist selects by status: id 2 exists with status 0, yet asking for 2 finds
		// nothing, while status 1 matches row 1.
		assertEquals(1, db.getplaylist(1).getCount());
		assertEquals(0, db.getplaylist(2).getCount());
		assertEquals("Stop", db.getString("Stop"));

		// Removes only the status-1 row.
		db.DeleteCompleted();
		assertEquals(Arrays.asList(2), ids(db));
		db.AddDownload(download(3, 3));
		db.DeleteDownload(2);
		assertEquals(Arrays.asList(3), ids(db));
		db.Clear();
		assertEquals(0, db.GetDownloads().length);
	}

	@Test
	public void version1DatabaseGetsTheDateColumn() {
		// Builds the older schema without a date column and marks it version 1, so the next
		// Database open has to upgrade it.
		SQLiteDatabase old = app.openOrCreateDatabase(Database.DB_NAME, 0, null);
		old.execSQL("create table Downloads (id integer primary key not null, vid text, url text, title text,"
				+ " filename text, status integer, tBytes integer, downloaded integer, tstatus text, speed integer,"
				+ " quality integer)");
		old.execSQL("insert into Downloads (id, status, tstatus) values (5, 1, '')");
		old.setVersion(1);
		old.close();

		Database db = new Database(app);
		assertTrue(db.AddDownload(download(6, 0)));
		// After the upgrade, the new dated row sorts ahead of the old undated one.
		assertEquals(Arrays.asList(6, 5), ids(db));
	}
}
