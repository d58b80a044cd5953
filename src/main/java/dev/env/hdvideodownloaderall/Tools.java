/*
 * Stateless helpers for the download code: the folder appended to external storage, a connectivity
 * check, a bytes-per-second rate and a readable size.
 */
package dev.env.hdvideodownloaderall;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public class Tools {

	/**
	 * Joined to the external storage path by plain concatenation, hence the leading "/".
	 */
	public static String getDownloadFolder() {
		return "/VideoDownloader";
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Bytes per second for the bytes read in the given milliseconds.
	 */
	public static long CalculateSpeed(long millis, int bytes) {
		// The 1000L widens the int before multiplying, so precision is kept: 1536 bytes in 500 ms
		// gives 3072. A zero or negative time gives 0 instead of dividing by zero.
		return millis > 0 ? bytes * 1000L / millis : 0;
	}

	/**
	 * A readable size: 512 gives "512 B", 1536 gives "1.5 KB".
	 */
	public static String ConvertByte(long bytes) {
		if (bytes < 1024)
			return bytes + " B";
		// The unit is the floored base-1024 logarithm. For 2411725 that is about 2.1, so unit 2,
		// 2411725 / 1024² ≈ 2.3, and letter 'M'. Inputs from 1024 up give unit 1 or more, so
		// charAt(unit - 1) never reads below index 0.
		int unit = (int) (Math.log(bytes) / Math.log(1024));
		return String.format(Locale.US, "%.1f %cB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
	}
}
