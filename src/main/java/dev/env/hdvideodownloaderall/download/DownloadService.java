/*
 * Runs downloads in a foreground service, one worker thread per download, keyed by the download's
 * NotifyID. onStartCommand reads an "Action" extra and then starts, pauses, resumes, deletes or
 * restarts a download, or clears its notification. Each Downloader thread makes an HTTP request
 * with a Range header. It resumes from an existing file's length and appends bytes to that file,
 * reporting progress through NotificationsManager, which also saves the record to the Database.
 * Control reaches a running thread only through the Cancel and Delete flags on its Server and
 * through its entry in the Downloads map, which the thread checks on every buffer.
 */
package dev.env.hdvideodownloaderall.download;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.Dalvanix.Tech.VideoDownloaderSmart.R;

import dev.env.hdvideodownloaderall.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

public class DownloadService extends Service {

    private static final int MAX_BUFFER_SIZE = 4096;

    /**
     * Shared with NotificationsManager, which saves each state change it renders.
     */
    public Database database;
    private NotificationsManager notificationsManager;
    private Context context;

    /**
     * Registry of live workers by NotifyID. An entry blocks a second thread for the same id. A
     * running Downloader exits as soon as its entry is removed or replaced.
     */
    public SparseArray<Downloader> Downloads = new SparseArray<Downloader>();

    /**
     * Static flag set once the service is created; it is not reset in onDestroy.
     */
    public static boolean serviceState = false;

    /**
     * The Handler is created here on the main thread, so ToastRunnable posts from worker threads
     * run where a Toast can be shown.
     */
    @Override
    public void onCreate() {
        serviceState = true;
        context = getBaseContext();
        database = new Database(context);
        notificationsManager = new NotificationsManager(context, database);
        mHandler = new Handler();
        startForeground(1, new Notification());
    }

    /**
     * Starts a worker only when none is registered for this NotifyID. A second request for the
     * same id is just logged.
     */
    public void StartThread(Download download, int startid) {
        if (Downloads.get(download.NotifyID) == null) {
            Downloader d = new Downloader(download, startid);
            Downloads.put(d.state.download.NotifyID, d);
            Thread t = new Thread(d);
            t.start();
        } else {
            Log.d("OGMod", "E:StartThread " + download.NotifyID);
        }
    }

    @Override
    public void onDestroy() {
        stopForeground(false);
    }

    /**
     * Every branch needs a Bundle with an "Action" string. A missing extra throws, and the catch
     * below logs it and ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (intent != null) {
            try {
                Bundle extra = intent.getExtras();
                String action = extra.getString("Action");
                // Delete: raises Cancel and Delete, then unregisters the worker, so the loop's
                // registry check makes the thread drop its notification and exit.
                if (action.equals("Delete")) {
                    int NotifyID = extra.getInt("NotifyID");
                    if (Downloads.get(NotifyID) != null) {
                        Downloads.get(NotifyID).server.Cancel = true;
                        Downloads.get(NotifyID).server.Delete = true;
                        Downloads.remove(NotifyID);
                    }
                    notificationsManager.RemoveNotification(NotifyID);
                } else if (action.equals("SR")) {
                    int NotifyID = extra.getInt("NotifyID");
                    if (Downloads.get(NotifyID) != null) {
                        Downloads.get(NotifyID).server.Cancel = true;
                        Downloads.get(NotifyID).server.Delete = false;
                    } else {
                        StartThread(database.GetDownloadById(NotifyID), startid);
                    }
                } else if (action.equals("Redl")) {
                    int NotifyID = extra.getInt("NotifyID");

                    if (Downloads.get(NotifyID) != null) {
                        Downloads.get(NotifyID).server.Cancel = true;
                        Downloads.get(NotifyID).server.Delete = true;
                        Downloads.remove(NotifyID);
                    }

                    Download SelectedItem = database.GetDownloadById(NotifyID);
                    // The other fields keep Download's defaults, so the saved progress is replaced
                    // before the new thread starts.
                    Download download = new Download();
                    download.URL = SelectedItem.URL;
                    download.fileName = SelectedItem.fileName;
                    download.Title = SelectedItem.Title;
                    download.NotifyID = SelectedItem.NotifyID;
                    download.videoID = SelectedItem.videoID;
                    database.UpdateDownload(download);
                    StartThread(download, startid);

                } else if (action.equals("RN")) {
                    int NotifyID = extra.getInt("NotifyID");
                    notificationsManager.RemoveNotification(NotifyID);
                } else if (action.equals("NewDownload")) {
                    Download download = new Download();
                    download.URL = extra.getString("downloadUrl");
                    download.fileName = extra.getString("fileName");
                    download.Title = extra.getString("title");
                    // Ids are random in 0..999998. When AddDownload returns false, a new id is
                    // drawn and the add is tried again until one is stored.
                    download.NotifyID = new Random().nextInt(999999);
                    download.videoID = extra.getString("videoID");
                    // A missing or non-numeric "quality" extra throws NumberFormatException here,
                    // before anything is stored.
                    download.Quality = Integer.parseInt(extra.getString("quality"));

                    while (!database.AddDownload(download))
                        download.NotifyID = new Random().nextInt(999999);

                    // The record is stored even when a field is null, but a thread is started only
                    // when all four are present.
                    if (download.URL != null && download.fileName != null && download.videoID != null && download.Title != null)
                        StartThread(download, startid);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // START_STICKY can restart the service with a null intent, which the null check above
        // skips.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Handler mHandler;

    /**
     * Shows a long Toast. It is posted through mHandler because the download threads have no
     * looper of their own.
     */
    private class ToastRunnable implements Runnable {
        String mText;

        public ToastRunnable(String text) {
            mText = text;
        }

        @Override
        public void run() {
            Toast.makeText(context.getApplicationContext(), mText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One transfer. For the retries below, run() starts a new Thread on this same object, so
     * state, rescaned and the Retry count carry over.
     */
    class Downloader implements Runnable {
        int startid;
        State state;
        private Server server;
        /**
         * Allows a single retry when the reported size is 1000 bytes or less. A second time, the
         * download ends in an error.
         */
        Boolean rescaned = false;

        /**
         * Registers itself only if the id is free. StartThread then puts it again under the same
         * key.
         */
        public Downloader(Download download, int startid) {
            if (Downloads.get(download.NotifyID) == null) {
                Downloads.put(download.NotifyID, this);
            }
            state = new State();
            state.download = download;
            this.startid = startid;

            server = new Server(context, notificationsManager, state);
        }

        @Override
        public void run() {
            int size;
            state.download.TStatus = getString(R.string.Connect);
            // Must run first: ShowNotification attaches the notification builder that every later
            // updateNotification call uses.
            state = notificationsManager.ShowNotification(state);
            // The copy loop keeps running only while the status is STATUS_DOWNLOADING.
            state.download.Status = State.STATUS_DOWNLOADING;

            boolean started = false;

            try {
                if (Tools.isOnline(context)) {
                    if (state.download.URL.equals("mp3")) {

                    }
                    Log.i("download url", "" + state.download.URL);
                    URL url = new URL(state.download.URL);


                    //Open a connection to that URL.
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    // Resume from the existing file when there is one
                    if (state.download.Downloaded >= 0) {
                        File file = new File(state.download.fileName);
                        if (file.exists()) {
                            Log.i("", "file exist" + state.download.Downloaded);
                            state.download.Downloaded = (int) file.length();
                            conn.setRequestProperty("Range", "bytes=" + (file.length()) + "-");
                        } else {
                            Log.i("", "file exist else" + state.download.Downloaded);
                            state.download.Downloaded = 0;
                            conn.setRequestProperty("Range", "bytes=" + 0 + "-");
                        }
                    } else {
                        conn.setRequestProperty("Range", "bytes=" + 0 + "-");
                    }
                    Log.i("came outside", "");
                    conn.setDoInput(true);
                    conn.setDoOutput(false);
                    // On a fresh start the reported length is the whole file and becomes
                    // TotalBytes.
                    if (state.download.Downloaded == 0) {
                        size = conn.getContentLength();
                        state.download.TotalBytes = size;
                        Log.i("if size", "" + conn.getContentLength());
                    } else {
                        size = conn.getContentLength();
                        Log.i("else size", "" + conn.getContentLength());

                        // When a resumed request reports the full size instead of the remainder,
                        // the download stops with the CNTR error instead of appending.
                        if (size == state.download.TotalBytes) {
                            Log.i("", state.download.Status + "totalbytes" + state.download.TStatus);
                            state.download.TStatus = getString(R.string.CNTR);
                            state.download.Status = State.STATUS_ERROR;
                            notificationsManager.updateNotification(state);
                            Downloads.remove(state.download.NotifyID);
                            return;
                        } else if (size <= 1000) {
                            if (rescaned) {
                                Log.i("", state.download.Status + "rescaned" + state.download.TStatus);
                                state.download.TStatus = getString(R.string.Error);
                                state.download.Status = State.STATUS_ERROR;
                                notificationsManager.updateNotification(state);
                                Downloads.remove(state.download.NotifyID);
                                return;
                            } else {
                                Log.i("", state.download.Status + "rescaned else" + state.download.TStatus);
                                rescaned = true;
                                state.download.TStatus = getString(R.string.Update);
                                Thread t = new Thread(this);
                                t.start();
                                return;
                            }
                        }
                    }
                    Log.i("cameout size", "" + conn.getContentLength());
                    // Cancel before writing. Delete maps to STATUS_REDOWNLOADS, which
                    // updateNotification neither saves nor shows. A pause unregisters the worker
                    // so SR can start a new one.
                    if (server.Cancel) {
                        if (server.Delete) {
                            state.download.Status = State.STATUS_REDOWNLOADS;
                        } else {
                            state.download.Status = State.STATUS_PAUSED;
                            Downloads.remove(state.download.NotifyID);
                        }
                        state.download.TStatus = getString(R.string.Stopped);
                        notificationsManager.updateNotification(state);
                        return;
                    }

                    // Covers a fresh start whose reported length was 1000 bytes or less, including
                    // the -1 given when the length is unknown.
                    if (state.download.TotalBytes <= 1000L) {
                        if (rescaned) {
                            Log.i("rescanned error", "" + state.download.TotalBytes);
                            state.download.TStatus = getString(R.string.Error);
                            state.download.Status = State.STATUS_ERROR;
                            notificationsManager.updateNotification(state);
                            Downloads.remove(state.download.NotifyID);
                            return;
                        } else {
                            rescaned = true;
                            Log.i("else rescanned error", "" + state.download.TotalBytes);
                            Thread t = new Thread(this);
                            t.start();
                            return;
                        }
                    }

                    //open the output stream
                    OutputStream out;
                    // Appends whenever Downloaded is non-negative, matching the Range offset
                    // chosen above.
                    if (state.download.Downloaded >= 0) {
                        out = new FileOutputStream(state.download.fileName, true);
                    } else {
                        out = new FileOutputStream(state.download.fileName);
                    }
                    File f = new File(state.download.fileName);
                    // Free space is compared with the whole size, not the remaining bytes. For
                    // example, 10 free 4096-byte blocks (40960 bytes) against a 50000-byte total
                    // fails and stops the service for this start id.
                    StatFs stat = new StatFs(f.getPath());
                    long avb = (long) stat.getBlockSize() * stat.getAvailableBlocks();
                    if (avb <= state.download.TotalBytes) {
                        stopSelf(startid);
                        Log.i("", "no space");
                        state.download.Status = State.STATUS_ERROR;
                        state.download.TStatus = getString(R.string.NoSpace);
                        mHandler.post(new ToastRunnable(context
                                .getString(R.string.NoSpace)));
                        notificationsManager.updateNotification(state);
                        Downloads.remove(state.download.NotifyID);
                        return;
                    }

                    //see if the service was cancelled while we were connecting to the server
                    if (server.Cancel) {
                        if (server.Delete) {
                            state.download.Status = State.STATUS_REDOWNLOADS;
                        } else {
                            state.download.Status = State.STATUS_PAUSED;
                            Downloads.remove(state.download.NotifyID);
                        }
                        state.download.TStatus = getString(R.string.Stopped);
                        notificationsManager.updateNotification(state);
                        return;
                    }

                    // Start the download
                    conn.connect();

                    InputStream stream = conn.getInputStream();


                    // last times notification refreshes (every 2 s), lastspeed times speed samples
                    // (every 1 s), and cLast counts bytes since the last sample.
                    long last = System.currentTimeMillis();
                    long lastspeed = System.currentTimeMillis();
                    int cLast = 0;

                    state.download.TStatus = getString(R.string.Downloading);
                    notificationsManager.updateNotification(state);
                    started = true;
                    Log.i("while if", state.download.Status + " " + State.STATUS_DOWNLOADING);
                    do {
                        byte buffer[];
                        // Reads at most 4096 bytes, and never past the expected end. For example,
                        // TotalBytes 10000 and Downloaded 8000 give a 2000-byte buffer.
                        if (state.download.TotalBytes - state.download.Downloaded > MAX_BUFFER_SIZE) {
                            buffer = new byte[MAX_BUFFER_SIZE];
                        } else {
                            buffer = new byte[(int) (state.download.TotalBytes - state.download.Downloaded)];
                        }
                        int read = stream.read(buffer);

                        if (read == -1) {
                            break;
                        }

                        out.write(buffer, 0, read);
                        state.download.Downloaded += read;
                        cLast += read;

                        // Reaching exactly TotalBytes marks the download complete, and that ends
                        // the do-while.
                        if ((int) (state.download.TotalBytes - state.download.Downloaded) == 0) {
                            state.download.TStatus = getString(R.string.Complate);
                            state.download.Status = State.STATUS_COMPLATE;
                            mHandler.post(new ToastRunnable(context
                                    .getString(R.string.Saved,
                                            state.download.fileName)));
                        }

                        // Speed is the byte count over the elapsed milliseconds. Resetting cLast
                        // makes each sample cover about one second.
                        if ((System.currentTimeMillis() - lastspeed) >= 1000) {
                            state.download.Speed = Tools.CalculateSpeed(System.currentTimeMillis() - lastspeed, cLast);
                            cLast = 0;
                            lastspeed = System.currentTimeMillis();
                        }

                        // Clearing TStatus makes updateNotification rebuild the percent, size and
                        // speed line.
                        if ((System.currentTimeMillis() - last) >= 2000) {
                            last = System.currentTimeMillis();
                            state.download.TStatus = "";
                            notificationsManager.updateNotification(state);
                        }

                        // Uses break, not return, so the scan, final notification and stream
                        // closing below still run after a pause or delete.
                        if (server.Cancel) {
                            if (server.Delete) {
                                state.download.Status = State.STATUS_REDOWNLOADS;
                            } else {
                                state.download.Status = State.STATUS_PAUSED;
                            }
                            state.download.TStatus = getString(R.string.Stopped);
                            notificationsManager.updateNotification(state);
                            break;
                        }

                        // Delete and Redl remove or replace this worker's entry. The stale thread
                        // then drops the notification and exits without closing its streams.
                        if (Downloads.get(state.download.NotifyID) != this) {
                            notificationsManager.RemoveNotification(state.download.NotifyID);
                            return;
                        }
                    }
                    while (state.download.Status == State.STATUS_DOWNLOADING);

                    Log.i("while below", state.download.Status + " " + State.STATUS_DOWNLOADING);
                    // End of stream before the byte count reached TotalBytes is still treated as
                    // complete.
                    if (state.download.Status == State.STATUS_DOWNLOADING) {
                        state.download.TStatus = getString(R.string.Complate);
                        state.download.Status = State.STATUS_COMPLATE;
                        mHandler.post(new ToastRunnable(context
                                .getString(R.string.Saved,
                                        state.download.fileName)));
                    }
                    // From API 19 the single file is announced with a scanner broadcast. Older
                    // versions get a MEDIA_MOUNTED broadcast for the file's path.
                    if (Build.VERSION.SDK_INT >= 19) {
                        Intent mediaScanIntent = new Intent(
                                "android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                        Uri contentUri = Uri.fromFile(new File(state.download.fileName));
                        mediaScanIntent.setData(contentUri);
                        sendBroadcast(mediaScanIntent);
                    } else {
                        sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_MOUNTED, Uri
                                .parse("file://"
                                        + state.download.fileName)));
                    }
                    ArrayList<String> toBeScanned = new ArrayList<>();
                    toBeScanned.add(state.download.fileName);
                    String[] toBeScannedStr = new String[toBeScanned.size()];
                    toBeScannedStr = toBeScanned.toArray(toBeScannedStr);

                    // The service is stopped for this start id only when the scan of the file
                    // finishes.
                    MediaScannerConnection.scanFile(context, toBeScannedStr, null, new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            System.out.println("SCAN COMPLETED: " + path);
                            stopSelf(startid);
                        }
                    });
                    Log.i("downloaded filename", "file://"
                            + state.download.fileName + " " + Environment.getExternalStorageDirectory());
                    notificationsManager.updateNotification(state);

                    out.flush();
                    out.close();
                    stream.close();
                } else {
                    Log.i("", "error else");
                    stopSelf(startid);
                    state.download.Status = State.STATUS_ERROR;
                    state.download.TStatus = getString(R.string.NoNet);
                    notificationsManager.updateNotification(state);
                }

                // Final refresh and unregister after any non-exception exit from the branches
                // above.
                try {
                    Log.i("", "updatenotif");
                    notificationsManager.updateNotification(state);
                    Downloads.remove(state.download.NotifyID);
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                // The first exception before any bytes were read retries once on a new thread.
                // Later failures, or any failure after the transfer began, end in an error.
                state.download.Retry++;
                if (state.download.Retry == 1 && !started) {
                    Log.i("", "error if catch");
                    Thread t = new Thread(this);
                    t.start();
                } else {
                    stopSelf(startid);
                    Log.i("", "error else catch");
                    state.download.TStatus = getString(R.string.Error);
                    state.download.Status = State.STATUS_ERROR;
                    notificationsManager.updateNotification(state);
                    Downloads.remove(state.download.NotifyID);
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * Pairs a Download with the notification builder used for it. The status codes are compared
     * against Download.Status throughout the service and NotificationsManager.
     */
    public static class State {
        public Download download;
        public NotificationCompat.Builder notificationBuilder;
        public static final int STATUS_PAUSED = 3;
        public static final int STATUS_COMPLATE = 1;
        public static final int STATUS_ERROR = 2;
        public static final int STATUS_DOWNLOADING = 0;
        public static final int STATUS_REDOWNLOADS = 4;
        public static final int STATUS_QUEUE = 5;

    }
}
