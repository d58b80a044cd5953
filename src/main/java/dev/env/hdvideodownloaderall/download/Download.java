/*
 * Mutable record of one download as stored in Database rows and shown in the download list, with
 * its status codes and a progress percentage.
 */
package dev.env.hdvideodownloaderall.download;

public class Download {

	/**
	 * Stored in the status column.
	 */
	public static final int COMPLETE = 1;
	public static final int DOWNLOADING = 0;
	public static final int ERROR = 2;
	public static final int STOPPED = 3;
	public static final int NOTSTARTED = -1;
	public static final int DELETED = 4;
	public static final int SERVER_WAIT = 5;

	public int Status = NOTSTARTED;
	public int NotifyID = 1;
	public int Retry = 0;
	public String videoID;
	public String URL;
	public String Title;
	public String fileName;
	public long TotalBytes = -1;
	public long Downloaded = 0;
	public String TStatus = "";
	public long Speed = 0;
	public int Quality;

	/**
	 * Example: 512 of 2048 bytes gives 25, and a COMPLETE record gives 100 even while TotalBytes
	 * is still the default -1.
	 */
	public int percent() {
		if (TotalBytes == 0)
			return 0;
		if (Status == COMPLETE)
			return 100;
		return (int) (Downloaded * 100 / TotalBytes);
	}
}
