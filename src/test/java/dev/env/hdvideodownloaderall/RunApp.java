/*
 * Launches the app's main screen under Robolectric and prints its title and rows. With a url
 * property, it drives one download to the end and prints what a user would see. Storage is pointed
 * at target/sdcard before the activity is built, so every path the app derives falls inside it.
 * Free space is taken from the real disk under that folder.
 */
package dev.env.hdvideodownloaderall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.Dalvanix.Tech.VideoDownloaderSmart.R;

import dev.env.hdvideodownloaderall.download.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;

/**
 * The app's start, with Robolectric as the device (not a test: the default run leaves it out):
 * mvn test -Dtest=RunApp [-Durl=URL -Dname=NAME]. It opens the launcher activity as the home screen
 * would and prints the screen; given a URL, it starts that download through the app's own dialog,
 * does the device's part (storage under target/sdcard, its free space, handing the intents to the
 * service) and prints the toasts, the screen and the notifications once the download has ended.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// This must precede the launch; the app reads the external storage directory when it
		// builds file paths.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "sdcard").toAbsolutePath());
		// Built from the package manager, so the activity is reached exactly as the manifest's
		// launcher entry declares.
		Intent home = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		DownloadManager screen = Robolectric.buildActivity(DownloadManager.class, home).setup().get();
		print(screen);
		String url = System.getProperty("url", "");
		if (url.isEmpty()) {
			return;
		}
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		// Usable bytes are turned into 4096-byte blocks and capped, since registerFreeSpace takes
		// an int.
		Device.registerFreeSpace((int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / 4096));
		Device.openDialog(screen, url, System.getProperty("name", "")).findViewById(R.id.download).performClick();
		// This shows the dialog's own answer, such as "Download started!" or "File name cannot be
		// empty!".
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		// Null means no service intent was started, as with an empty name, so there is nothing to
		// wait for.
		if (Device.deliverServiceIntents() == null) {
			return;
		}
		Device.awaitDownloads();
		// After the thread ends, the latest toast reports the outcome, such as the saved path or
		// the no-space message.
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		// Waits for the screen's periodic reread so the printed rows show the final state.
		Device.waitForRefresh();
		print(screen);
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}

	private static void print(DownloadManager screen) {
		System.out.println("== " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
		List<String> rows = Device.rows(screen);
		if (rows.isEmpty()) {
			// With no rows, the empty-state text is printed instead.
			System.out.println(((TextView) screen.findViewById(R.id.txtLoad)).getText());
		}
		for (String row : rows) {
			System.out.println(row);
		}
	}
}
