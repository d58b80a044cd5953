/*
 * Stands in for the device's side during tests and RunApp. It serves bytes over local HTTP, sets
 * the external storage's free space, and routes started-service intents into one DownloadService.
 * The static service and startId persist across tests in a JVM; the service is rebuilt only when
 * Robolectric's Application changes. The helpers expect an order: intents are delivered before
 * awaitDownloads, which reads that service's Downloads map, and then the main looper is idled so
 * the threads' posted UI work runs.
 */
package dev.env.hdvideodownloaderall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Dalvanix.Tech.VideoDownloaderSmart.R;
import com.sun.net.httpserver.HttpServer;

import dev.env.hdvideodownloaderall.dialogs.ConfigureDownload;
import dev.env.hdvideodownloaderall.download.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The device's part, for the tests and the start: a file server on 127.0.0.1, the free space of the
 * external storage, and one DownloadService instance that receives each intent the app starts.
 */
public class Device {

	private static DownloadService service;
	/**
	 * Grows across all deliveries so that each onStartCommand gets a new start id.
	 */
	private static int startId;
	/** While true, the file server holds its answers. */
	public static volatile boolean holdAnswers;

	/** The device's media store as far as the app uses it: files that the scanner added, deleted by _data. */
	public static class MediaStoreProvider extends ContentProvider {
		public final List<String> paths = new ArrayList<>();

		public boolean onCreate() {
			return true;
		}

		public int delete(Uri uri, String selection, String[] args) {
			// The app deletes by path, so args[0] is the file path. The result is 1 if that path
			// was in the list and 0 otherwise. The other operations are inert.
			return paths.remove(args[0]) ? 1 : 0;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Serves body at /file; honourRange false answers every request with the whole body. */
	public static HttpServer serve(final byte[] body, final boolean honourRange, final int pauseMillis) throws Exception {
		// Port 0 lets the system pick a free port; url() reads the chosen one back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a stalled or slow answer run beside a new request, such as a resume.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/file", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			// Only an open-ended "bytes=N-" start is read: "bytes=2000-" gives 2000, which yields
			// a 206 with the remaining length. Any request without Range, or with honourRange
			// false, gets 200 and the whole body.
			int from = honourRange && range != null ? Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1")) : 0;
			try (OutputStream out = exchange.getResponseBody()) {
				// The hold comes before the headers, so the client stays stuck connecting until it
				// is released.
				while (holdAnswers) {
					Thread.sleep(20);
				}
				exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
				// Sent in 1024-byte chunks, each flushed and followed by pauseMillis. With 100 ms,
				// a 40 KB body takes about four seconds, which gives tests time to act
				// mid-download.
				for (int i = from; i < body.length; i += 1024) {
					out.write(body, i, Math.min(1024, body.length - i));
					out.flush();
					Thread.sleep(pauseMillis);
				}
			} catch (Exception closedByClient) {
			}
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
	}

	public static void registerFreeSpace(int blocks) {
		// The same count is registered as total, free and available blocks; RunApp converts bytes
		// to blocks at 4096 per block.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
	}

	/** Opens the download dialog on the screen for the URL, with the name typed into its name field. */
	public static ConfigureDownload openDialog(Activity screen, String url, String name) {
		ConfigureDownload dialog = new ConfigureDownload(screen);
		dialog.setUrl(url);
		// The name field can only be found once the dialog is shown, so the text is set after
		// show().
		dialog.show();
		((EditText) dialog.findViewById(R.id.name)).setText(name);
		return dialog;
	}

	/** Hands each intent that the app started for DownloadService to the one service instance. */
	public static DownloadService deliverServiceIntents() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// The service is reused while the Application is the same. After Robolectric swaps the
			// Application for a new test, a fresh one is built from the first intent.
			if (service == null || service.getApplication() != RuntimeEnvironment.getApplication()) {
				service = Robolectric.buildService(DownloadService.class, intent).create().get();
			}
			service.onStartCommand(intent, 0, ++startId);
		}
		// This is null only if no service has been built in this JVM. If no intent was queued, it
		// returns the service from an earlier call.
		return service;
	}

	/** Waits at most 30 s for the condition. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			// Polled every 20 ms; an AssertionError fails the test once 30 seconds have passed.
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Waits until no download thread owns an id, then runs what the threads posted to the main thread. */
	public static void awaitDownloads() throws InterruptedException {
		// Requires a service from deliverServiceIntents; with none, this throws a
		// NullPointerException.
		waitUntil(() -> service.Downloads.size() == 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the manager's 2-second timer post its refresh, then runs it. */
	public static void waitForRefresh() throws InterruptedException {
		// This uses real sleep, not looper time. The timer's post only lands on the paused main
		// looper, and idle() then runs it.
		Thread.sleep(2100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Each row of the download list as the screen shows it: name | bar | progress text | speed. */
	public static List<String> rows(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.lstDownloads);
		List<String> rows = new ArrayList<>();
		// A hidden list yields no rows, so the caller can show the empty-state text instead.
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView speed = (TextView) row.findViewById(R.id.txtSpeed);
			rows.add(((TextView) row.findViewById(R.id.txtName)).getText() + " | "
					+ ((ProgressBar) row.findViewById(R.id.pgDownload)).getProgress() + "% bar | "
					+ ((TextView) row.findViewById(R.id.txtProgress)).getText()
					+ (speed.getVisibility() == View.VISIBLE ? " | " + speed.getText() : ""));
		}
		return rows;
	}
}
