/*
 * Checks the rate prompt across repeated launches of the DownloadManager screen, the dialog's play
 * action, the websites adapter's filtering and row view, and a few value rules. A launch is simply
 * one Robolectric setup of the activity. The preferences written by earlier launches in the same
 * test carry into later ones, which is what makes the launch count observable.
 */
package dev.env.hdvideodownloaderall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.Dalvanix.Tech.VideoDownloaderSmart.R;

import dev.env.hdvideodownloaderall.adapters.WebsitesListAdapter;
import dev.env.hdvideodownloaderall.dialogs.ConfigureDownload;
import dev.env.hdvideodownloaderall.download.Download;
import dev.env.hdvideodownloaderall.download.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rate prompt, playing a URL, the websites list and the rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Returns the prompt only when the newest dialog is still showing; otherwise it returns null.
	 * A dialog left from an earlier launch that has since been answered therefore reads as no
	 * prompt.
	 */
	private AlertDialog launchForPrompt() {
		Robolectric.buildActivity(DownloadManager.class).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	private static void answer(AlertDialog prompt, int button) {
		prompt.getButton(button).performClick();
		// Idles the main looper so that whatever the click posted, such as the dismissal, runs
		// before the next launch is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ratePromptShowsFromTheThirdLaunchUntilRated() {
		// Launches 1 and 2 stay below the threshold of 3.
		assertNull(launchForPrompt());
		assertNull(launchForPrompt());
		// Later leaves the flag unset, so launch 4 prompts again.
		answer(launchForPrompt(), DialogInterface.BUTTON_NEUTRAL);
		answer(launchForPrompt(), DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
		assertNull(launchForPrompt());
	}

	@Test
	public void noThanksEndsTheRatePrompts() {
		launchForPrompt();
		launchForPrompt();
		answer(launchForPrompt(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(launchForPrompt());
	}

	@Test
	public void playViewsTheUrlAsVideo() {
		Device.openDialog(Robolectric.buildActivity(DownloadManager.class).setup().get(), "http://127.0.0.1:9/v.mp4", "").play();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:9/v.mp4", view.getDataString());
		assertEquals("video/*", view.getType());
	}

	@Test
	public void websitesListKeepsParsableSitesAndShowsIconAndName() {
		WebsitesListAdapter adapter = new WebsitesListAdapter();
		ColorDrawable icon = new ColorDrawable(0xFF336699);
		adapter.addWebPage("Videos", "https://videos.example/", icon);
		// A URL with no scheme is dropped, so only "Videos" is counted.
		adapter.addWebPage("Broken", "no scheme", icon);
		assertEquals(1, adapter.getCount());
		View row = adapter.getView(0, null, new FrameLayout(app));
		assertEquals("Videos", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertSame(icon, row.findViewById(R.id.icon).getBackground());
	}

	@Test
	public void rules() {
		Download d = new Download();
		// With no total, percent is 0 instead of a division by zero. A COMPLETE status reads 100
		// whatever bytes are counted.
		d.TotalBytes = 0;
		assertEquals(0, d.percent());
		d.TotalBytes = 2048;
		d.Status = Download.COMPLETE;
		assertEquals(100, d.percent());

		ConfigureDownload dialog = Device.openDialog(Robolectric.buildActivity(DownloadManager.class).setup().get(), null, "my.clip");
		assertEquals("my.clip", dialog.getFileName());
		// A name typed without an extension comes back with ".mp4" added, while "my.clip" was kept
		// as typed.
		dialog.setFileName("other");
		assertEquals("other.mp4", dialog.getFileName());

		assertEquals("512 B", Tools.ConvertByte(512));
		assertEquals("1.5 KB", Tools.ConvertByte(1536));
		assertEquals("2.3 MB", Tools.ConvertByte(2411725));
		// 1181116007 / 1024³ ≈ 1.1, with the floored log giving unit 3 and letter 'G'.
		assertEquals("1.1 GB", Tools.ConvertByte(1181116007));
	}
}
