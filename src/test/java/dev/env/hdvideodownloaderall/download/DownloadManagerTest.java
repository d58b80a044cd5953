/*
 * Exercises the Download Manager screen against a local server that honours Range with no pause,
 * and stores rows through Database. The flow for menu actions runs the same way each time: the
 * list is refreshed, row 0 (the newest download) is clicked, a menu item is picked, and any intent
 * it started is delivered to the service. Tests then wait for download threads and read the newest
 * stored row. A 40961-byte body from a fixed seed lets files be compared byte for byte; its size
 * displays as "40.0 KB".
 */
package dev.env.hdvideodownloaderall.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.Dalvanix.Tech.VideoDownloaderSmart.R;
import com.sun.net.httpserver.HttpServer;

import dev.env.hdvideodownloaderall.Device;
import dev.env.hdvideodownloaderall.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** The Download Manager screen, its context menu and what the service does with the menu's intents. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * 40 KB plus one byte leaves the server a final 1-byte chunk, so the last write is checked as
	 * well.
	 */
	private final byte[] body = new byte[40 * 1024 + 1];
	private final HttpServer server;
	private DownloadManager screen;
	private AlertDialog menu;

	public DownloadManagerTest() throws Exception {
		new Random(7).nextBytes(body);
		// Plenty of free space, so no test here hits the no-space path.
		Device.registerFreeSpace(1000000);
		server = Device.serve(body, true, 0);
	}

	private DownloadManager launch(Intent intent) {
		return screen = Robolectric.buildActivity(DownloadManager.class, intent).setup().get();
	}

	private String text(int id) {
		return app.getString(id);
	}

	/**
	 * Writes a row the screen will list. Status 1 counts the whole body as downloaded and any
	 * other status counts 512 bytes. The folder is always made, so a later download can write into
	 * it even when fileOnDisk is false.
	 */
	private Download store(int status, String name, boolean fileOnDisk) throws Exception {
		Download d = new Download();
		// A random id keeps rows stored in one test from colliding.
		d.NotifyID = new Random().nextInt(999999);
		d.Status = status;
		d.URL = Device.url(server);
		d.Title = name;
		d.fileName = Environment.getExternalStorageDirectory() + Tools.getDownloadFolder() + "/" + name;
		d.TotalBytes = body.length;
		d.Downloaded = status == 1 ? body.length : 512;
		new File(d.fileName).getParentFile().mkdirs();
		if (fileOnDisk) {
			Files.write(new File(d.fileName).toPath(), body);
		}
		new Database(app).AddDownload(d);
		return d;
	}

	private Download stored() {
		Download[] all = new Database(app).GetDownloads();
		// Null once the list is empty; otherwise the newest row.
		return all.length == 0 ? null : all[0];
	}

	private List<String> openMenu() {
		// The list is refreshed and the main looper idled so that row 0 exists before it is
		// clicked.
		screen.UpdateUI();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) screen.findViewById(R.id.lstDownloads);
		list.performItemClick(list.getChildAt(0), 0, 0);
		menu = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			items.add(menu.getListView().getAdapter().getItem(i).toString());
		}
		return items;
	}

	private void choose(int item) throws Exception {
		List<String> items = openMenu();
		// Fails with the offered items when the wanted one is missing, rather than clicking the
		// wrong index.
		assertTrue(items + " lacks " + text(item), items.contains(text(item)));
		shadowOf(menu).clickOnItem(items.indexOf(text(item)));
		// Actions that only change the database start no service, and the loop then just finds
		// nothing to deliver.
		Device.deliverServiceIntents();
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private Download startSlowDownload() throws Exception {
		// A 100 ms pause per 1 KB chunk makes the 41 chunks take about four seconds, long enough
		// to stop or delete mid-download.
		HttpServer server = Device.serve(body, true, 100);
		launch(null);
		Device.openDialog(screen, Device.url(server), "slow").findViewById(R.id.download).performClick();
		Device.deliverServiceIntents();
		// Waits for a non-empty TStatus too, so the row's status text has already been written by
		// the running thread.
		Device.waitUntil(() -> stored().Status == Download.DOWNLOADING && !stored().TStatus.isEmpty());
		return stored();
	}

	@Test
	public void screenShowsStoredDownloadsNewestFirstAndRereadsThemEvery2Seconds() throws Exception {
		launch(null);
		assertEquals("Download Manager", screen.getSupportActionBar().getTitle());
		// An empty store shows the NoDownload text in place of the list.
		assertEquals(text(R.string.NoDownload), ((TextView) screen.findViewById(R.id.txtLoad)).getText().toString());

		store(1, "old.mp4", true);
		// Keeps "new.mp4" strictly newer so it is listed first.
		Thread.sleep(5);
		Download running = store(0, "new.mp4", false);
		running.Speed = 1536;
		new Database(app).UpdateDownload(running);
		Device.waitForRefresh();
		// 512 of 40961 bytes is 1.25%, shown as 1%, and the stored speed of 1536 reads "1.5 KB/s".
		// The complete row has no speed column.
		assertEquals(Arrays.asList("new.mp4 | 1% bar | 1% (512 B / 40.0 KB) | 1.5 KB/s",
				"old.mp4 | 100% bar | 100% (40.0 KB / 40.0 KB)"),
				Device.rows(screen));

		ActivityController<DownloadManager> closed = Robolectric.buildActivity(DownloadManager.class).setup();
		// Gives the second screen's first load a chance to run before it is destroyed.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		closed.destroy();
		store(2, "later.mp4", false);
		Device.waitForRefresh();
		// The destroyed screen still shows two rows after the third is stored, so its refresh
		// stopped with destroy.
		assertEquals(2, Device.rows(closed.get()).size());
	}

	@Test
	public void menuOffersWhatEachStatusAllows() throws Exception {
		String open = text(R.string.Open_Playlist), delete = text(R.string.Delete), remove = text(R.string.DeleteFL),
				stop = text(R.string.Stop), resume = text(R.string.Resume), again = text(R.string.Redownload);
		// Each case is status, file present, and expected menu. Status 0 offers Stop, 1 offers
		// Open only when the file exists, and both 2 and 3 offer Resume. Redownload appears
		// exactly when the file is missing.
		Object[][] cases = {
				{0, true, Arrays.asList(delete, stop)},
				{1, true, Arrays.asList(open, delete, remove)},
				{1, false, Arrays.asList(delete, remove, again)},
				{2, true, Arrays.asList(delete, resume)},
				{3, false, Arrays.asList(delete, resume, again)}};
		launch(null);
		for (Object[] c : cases) {
			// Cleared each round so the clicked row 0 is the case just stored.
			new Database(app).Clear();
			store((Integer) c[0], c[0] + "-" + c[1] + ".mp4", (Boolean) c[1]);
			assertEquals("status " + c[0], c[2], openMenu());
		}
	}

	@Test
	public void stopThenResumeAppendsTheRestOfTheFile() throws Exception {
		Download d = startSlowDownload();
		Device.waitUntil(() -> stored().Speed > 0);
		// 1024 bytes every 100 ms is about 10 KB/s, well over 2000.
		assertTrue(stored().Speed > 2000);
		choose(R.string.Stop);
		Device.awaitDownloads();
		assertEquals(Download.STOPPED, stored().Status);
		assertEquals(text(R.string.Stopped), stored().TStatus);
		assertEquals(R.drawable.ic_stopped, notification(d.NotifyID).getSmallIcon().getResId());
		// Stopping leaves a partial file on disk.
		assertTrue(new File(d.fileName).length() < body.length);

		choose(R.string.Resume);
		Device.waitUntil(() -> stored().Status == Download.DOWNLOADING);
		// The resumed run must not have ended the service; the running download still needs it.
		assertFalse(shadowOf(Device.deliverServiceIntents()).isStoppedBySelf());
		Device.awaitDownloads();
		assertEquals(Download.COMPLETE, stored().Status);
		// The server answers the resume from the file's length, and the bytes match the body only
		// if the rest was appended, not rewritten.
		assertArrayEquals(body, Files.readAllBytes(new File(d.fileName).toPath()));
	}

	@Test
	public void stopWhileConnectingPausesAndResumeFinishes() throws Exception {
		launch(null);
		// The download thread waits for headers while the stop arrives.
		Device.holdAnswers = true;
		Device.openDialog(screen, Device.url(server), "slow").findViewById(R.id.download).performClick();
		Device.deliverServiceIntents();
		// The same "SR" intent is sent twice: on the running download it stops it, and on the
		// stopped one it resumes it.
		Intent stop = new Intent(app, DownloadService.class).putExtra("Action", "SR").putExtra("NotifyID", stored().NotifyID);
		app.startService(stop);
		Device.deliverServiceIntents();
		// Released before the asserts, so a failure below cannot leave later tests with held
		// answers.
		Device.holdAnswers = false;
		Device.awaitDownloads();
		assertEquals(Download.STOPPED, stored().Status);

		app.startService(stop);
		Device.deliverServiceIntents();
		Device.awaitDownloads();
		assertEquals(Download.COMPLETE, stored().Status);
		assertArrayEquals(body, Files.readAllBytes(new File(stored().fileName).toPath()));
	}

	@Test
	public void redownloadFetchesAMissingFileAfresh() throws Exception {
		// A stopped row with no file on disk, so Redownload is offered and must fetch the whole
		// body.
		Download d = store(2, "gone.mp4", false);
		launch(null);
		choose(R.string.Redownload);
		Device.awaitDownloads();
		assertEquals(Download.COMPLETE, stored().Status);
		assertArrayEquals(body, Files.readAllBytes(new File(d.fileName).toPath()));
	}

	@Test
	public void openStartsAViewerForTheFile() throws Exception {
		Download d = store(1, "clip.mp4", true);
		launch(null);
		// Drops activities started during setup, so the next one read is the viewer.
		shadowOf(app).clearNextStartedActivities();
		choose(R.string.Open_Playlist);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The data is the plain file path, as stored.
		assertEquals(d.fileName, view.getData().toString());
		assertEquals("video/*", view.getType());
	}

	@Test
	public void removeFromListKeepsTheFileAndDeleteRemovesIt() throws Exception {
		Download kept = store(1, "kept.mp4", true);
		launch(null);
		choose(R.string.DeleteFL);
		assertNull(stored());
		assertTrue(new File(kept.fileName).exists());

		Download deleted = store(1, "deleted.mp4", true);
		// Registered under the "media" authority so the app's media-store delete lands in this
		// list.
		Device.MediaStoreProvider media = Robolectric.setupContentProvider(Device.MediaStoreProvider.class, "media");
		media.paths.add(deleted.fileName);
		choose(R.string.Delete);
		assertNull(stored());
		assertTrue(media.paths.isEmpty());
		assertFalse(new File(deleted.fileName).exists());
		assertEquals(text(R.string.FileDeleted), ShadowToast.getTextOfLatestToast());
		assertEquals(text(R.string.NoDownload), ((TextView) screen.findViewById(R.id.txtLoad)).getText().toString());
	}

	@Test
	public void notificationTapOpensTheManagerWhichCancelsTheNotification() throws Exception {
		Download d = store(3, "clip.mp4", false);
		launch(null);
		choose(R.string.Resume);
		Device.awaitDownloads();
		// The notification's tap intent carries the download's NotifyID.
		Intent tap = shadowOf(notification(d.NotifyID).contentIntent).getSavedIntent();
		assertEquals(d.NotifyID, tap.getIntExtra("NotifyID", 0));

		launch(tap);
		// Launching with the tap sends an intent to the service, and the notification is cancelled
		// only once it is delivered.
		Device.deliverServiceIntents();
		assertNull(notification(d.NotifyID));
	}

	@Test
	public void deleteActionStopsARunningDownloadWithoutSavingIt() throws Exception {
		Download d = startSlowDownload();
		app.startService(new Intent(app, DownloadService.class).putExtra("Action", "Delete").putExtra("NotifyID", d.NotifyID));
		Device.deliverServiceIntents();
		// Gives the thread time to act on the action.
		Thread.sleep(500);
		assertNull(notification(d.NotifyID));
		// The row keeps its running status and the file stays partial: the thread ended without
		// writing either.
		assertEquals(Download.DOWNLOADING, stored().Status);
		assertTrue(new File(d.fileName).length() < body.length);
	}
}
