/*
 * Holds per-download control flags and references. DownloadService sets Cancel and Delete from
 * commands, and the Downloader thread checks them to pause or abandon a transfer.
 */
package dev.env.hdvideodownloaderall.download;

import android.annotation.SuppressLint;
import android.content.Context;

@SuppressLint("DefaultLocale")
public class Server {
	Boolean Finish = false;
	Boolean Cancel = false;
	Boolean Delete = false;
	Context mCtx;
	NotificationsManager mgr;
	DownloadService.State state;

	String uniqueId = "";
	String mp3File = "";
	String Msg = "";
	String logLength = "0";

	public Server(Context ctx, NotificationsManager manager, DownloadService.State s) {
		mCtx = ctx;
		mgr = manager;
		state = s;
	}
}
