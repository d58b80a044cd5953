package dev.env.hdvideodownloaderall;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

/**
 * Counts the app's launches and, from the third on, asks the user to rate it until they answer.
 */
public class RateUs {

	private static final int LAUNCHES_UNTIL_PROMPT = 3;

	public static void app_launched(final Activity activity) {
		final SharedPreferences prefs = activity.getSharedPreferences("rateus", Context.MODE_PRIVATE);
		// Once the flag is set, the count stops growing as well.
		if (prefs.getBoolean("dontshowagain", false))
			return;
		// The count is saved before the threshold test. Launches 1 and 2 return here; launch 3 and
		// every later one reach the dialog.
		int launches = prefs.getInt("launch_count", 0) + 1;
		prefs.edit().putInt("launch_count", launches).apply();
		if (launches < LAUNCHES_UNTIL_PROMPT)
			return;

		new AlertDialog.Builder(activity)
				.setTitle("Rate this app")
				.setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dontshowagain", true).apply();
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + activity.getPackageName())));
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dontshowagain", true).apply();
					}
				})
				.setNeutralButton("Later", null)
				.show();
	}
}
