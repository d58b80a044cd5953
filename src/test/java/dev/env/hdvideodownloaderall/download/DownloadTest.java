/*
 * Starts downloads through the ConfigureDownload dialog and directly through DownloadService
 * intents. It checks the written file, the stored row, the notification, the toasts and the
 * media-scan broadcast. Error cases each end with a specific TStatus and, where possible, are
 * resumed with "SR" to completion. Every run waits for the service's threads to finish before
 * reading the newest row.
 */
package dev.env.hdvideodownloaderall.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;

import com.Dalvanix.Tech.VideoDownloaderSmart.R;
import com.sun.net.httpserver.HttpServer;

import dev.env.hdvideodownloaderall.Device;
import dev.env.hdvideodownloaderall.Tools;
import dev.env.hdvideodownloaderall.dialogs.ConfigureDownload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** Starting a download from the dialog, and the service's download thread with its error paths. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final String folder = Environment.getExternalStorageDirectory() + Tools.getDownloadFolder();
	/**
	 * 4097 bytes: four full 1 KB chunks plus a 1-byte tail.
	 */
	private final byte[] body = new byte[4097];

	public DownloadTest() {
		new Random(3).nextBytes(body);
		// Large enough for every download unless a test lowers it.
		Device.registerFreeSpace(1000000);
		new File(folder).mkdirs();
	}

	private ConfigureDownload dialog(String url, String name) {
		return Device.openDialog(Robolectric.buildActivity(DownloadManager.class).setup().get(), url, name);
	}

	private Download run(String action, String url, String name, int id) throws Exception {
		// Mirrors the extras the dialog sends, as the first test asserts. For "SR" only the
		// NotifyID matters.
		app.startService(new Intent(app, DownloadService.class).putExtra("Action", action).putExtra("downloadUrl", url)
				.putExtra("fileName", folder + "/" + name).putExtra("title", name).putExtra("quality", "64")
				.putExtra("videoID", "1").putExtra("NotifyID", id));
		Device.deliverServiceIntents();
		Device.awaitDownloads();
		// The newest row. An "SR" on an existing row keeps that row first, since updates do not
		// reorder.
		return new Database(app).GetDownloads()[0];
	}

	@Test
	public void dialogStartsTheServiceForTheTypedNameAndCancelDismisses() {
		ConfigureDownload dialog = dialog("http://127.0.0.1:9/v", "clip");
		dialog.findViewById(R.id.download).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Download started!", ShadowToast.getTextOfLatestToast());
		// The dialog creates the download folder before starting the service.
		assertTrue(new File(folder).isDirectory());
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		for (String[] extra : new String[][]{{"Action", "NewDownload"}, {"downloadUrl", "http://127.0.0.1:9/v"},
				{"fileName", folder + "/clip.mp4"}, {"title", "clip.mp4"}, {"quality", "64"}, {"videoID", "1"}}) {
			assertEquals(extra[0], extra[1], intent.getStringExtra(extra[0]));
		}

		dialog = dialog("http://127.0.0.1:9/v", "clip");
		dialog.findViewById(R.id.play).performClick();
		assertFalse(dialog.isShowing());
		// Play dismisses the dialog without starting any download.
		assertNull(shadowOf(app).getNextStartedService());

		dialog("http://127.0.0.1:9/v", "").findViewById(R.id.download).performClick();
		assertEquals("File name cannot be empty!", ShadowToast.getTextOfLatestToast());
		// An empty name is refused with a toast, and no service is started.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadWritesTheServedFileAndCompletes() throws Exception {
		HttpServer server = Device.serve(body, true, 0);
		dialog(Device.url(server), "clip").findViewById(R.id.download).performClick();
		DownloadService service = Device.deliverServiceIntents();
		Device.awaitDownloads();

		Download d = new Database(app).GetDownloads()[0];
		assertArrayEquals(body, Files.readAllBytes(new File(folder, "clip.mp4").toPath()));
		assertEquals(Download.COMPLETE, d.Status);
		assertEquals(app.getString(R.string.Complate), d.TStatus);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(d.NotifyID);
		assertEquals(R.drawable.ic_dled, n.getSmallIcon().getResId());
		assertEquals(app.getString(R.string.Complate), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.Saved, d.fileName)));
		Intent scan = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
		assertEquals(Uri.fromFile(new File(d.fileName)), scan.getData());
	}

	private void assertFailed(int reason, Download d) {
		assertEquals(Download.ERROR, d.Status);
		assertEquals(app.getString(reason), d.TStatus);
	}

	@Test
	public void failuresEndAsErrorsWithTheirReasonAndCanBeResumed() throws Exception {
		HttpServer server = Device.serve(body, true, 0);
		// A second server whose body stops at 1000 bytes.
		HttpServer small = Device.serve(Arrays.copyOf(body, 1000), true, 0);
		assertFailed(R.string.Error, run("NewDownload", Device.url(small), "small.mp4", 0));
		// The subfolder "new" does not exist, so the file cannot be opened for writing.
		Download unwritable = run("NewDownload", Device.url(server), "new/clip.mp4", 0);
		assertFailed(R.string.Error, unwritable);
		new File(folder, "new").mkdirs();
		// After creating the folder, resuming that same row completes it.
		assertEquals(Download.COMPLETE, run("SR", null, null, unwritable.NotifyID).Status);

		// One free block is too little for the 4097-byte body, giving NoSpace both in the row and
		// as a toast.
		Device.registerFreeSpace(1);
		Download full = run("NewDownload", Device.url(server), "full.mp4", 0);
		assertFailed(R.string.NoSpace, full);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.NoSpace)));
		Device.registerFreeSpace(1000000);
		assertEquals(Download.COMPLETE, run("SR", null, null, full.NotifyID).Status);

		// With no active network, Tools.isOnline reports offline and the download ends as NoNet.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFailed(R.string.NoNet, run("NewDownload", Device.url(server), "offline.mp4", 0));
	}

	@Test
	public void resumeFromAServerThatIgnoresRangeEndsAsCannotResume() throws Exception {
		// This server ignores Range and always sends the whole body with 200.
		HttpServer server = Device.serve(body, false, 0);
		Download d = new Download();
		d.NotifyID = 7;
		d.URL = Device.url(server);
		d.fileName = folder + "/part.mp4";
		d.Title = d.videoID = "part.mp4";
		d.Status = Download.STOPPED;
		d.TotalBytes = body.length;
		// A 2000-byte partial file, so resuming asks the server for bytes from 2000 onward.
		Files.write(new File(d.fileName).toPath(), Arrays.copyOf(body, 2000));
		new Database(app).AddDownload(d);

		// A full 200 answer to that resume ends as the CNTR error rather than appending the whole
		// body to the partial file.
		assertFailed(R.string.CNTR, run("SR", null, null, 7));
	}
}
