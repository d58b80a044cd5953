/*
 * Builds and refreshes the per-download notifications, using the download's NotifyID as the
 * notification id. ShowNotification creates the builder and stores it in the State.
 * updateNotification reuses that builder to set text, progress, icon and tap intent. It also saves
 * the Download to the Database before reposting, except for the STATUS_REDOWNLOADS status.
 */
package dev.env.hdvideodownloaderall.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.Dalvanix.Tech.VideoDownloaderSmart.R;

import dev.env.hdvideodownloaderall.Tools;

public class NotificationsManager {
    /**
     * Looks up a resource id by name and type in this app's package.
     */
    public int getResID(String variableName, String Type) {
        return context.getResources().getIdentifier(variableName, Type,
                context.getPackageName());
    }

    Context context;
    Database database;

    public NotificationsManager(Context context, Database database) {
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        this.context = context;
        this.database = database;
    }

    NotificationManager notificationManager;

    /**
     * Must be called before updateNotification, which assumes state.notificationBuilder is set. It
     * returns the same State object.
     */
    public DownloadService.State ShowNotification(DownloadService.State state) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context);
        state.notificationBuilder = builder;
        state.notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        state.notificationBuilder.setContentTitle(state.download.Title);
        if (!state.download.TStatus.equals("")) {
            state.notificationBuilder.setContentText(state.download.TStatus);
        } else {
            state.notificationBuilder.setContentText(context
                    .getText(R.string.app_name));
        }

        state.notificationBuilder.setSmallIcon(R.drawable.ic_download);
        // Clears the default sound, vibration and lights for any download with a non-negative byte
        // count.
        if (state.download.Downloaded >= 0) {
            builder.setDefaults(0);
        }

        Intent managerIntent = new Intent(context,
                DownloadManager.class);
        managerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and no extras: every initial notification opens DownloadManager the same
        // way.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                managerIntent, 0);
        builder.setContentIntent(contentIntent);

        notificationManager.notify(state.download.NotifyID, state.notificationBuilder.build());
        database.UpdateDownload(state.download);
        return state;
    }

    public void updateNotification(DownloadService.State state) {
        updateNotification(state, 0);
    }

    /**
     * percent applies only when TStatus is non-empty, and the one-argument overload passes 0.
     */
    public void updateNotification(DownloadService.State state, int percent) {
        if (!state.download.TStatus.equals("")) {
            state.notificationBuilder.setContentText(state.download.TStatus);
            state.notificationBuilder.setProgress(100, percent, false);
        } else {
            Log.i("notifypercent", "" + state.download.percent());
            // The generated line is written back into TStatus, so the service clears TStatus
            // before each periodic refresh to get fresh numbers.
            state.download.TStatus = state.download.percent() + "% ("
                    + Tools.ConvertByte(state.download.Downloaded) + " / " + Tools.ConvertByte(state.download.TotalBytes)
                    + ") - " + Tools.ConvertByte(state.download.Speed)
                    + "/s";
            state.notificationBuilder.setContentText(state.download.TStatus);
            state.notificationBuilder.setProgress(100, state.download.percent(),
                    false);
        }
        // Terminal states get their own icon. Completion also removes the bar and adds sound and
        // blue lights. The request code is the NotifyID, so each notification keeps its own NotifyID
        // extra.
        if (state.download.Status != DownloadService.State.STATUS_DOWNLOADING && state.download.Status != DownloadService.State.STATUS_QUEUE) {
            if (state.download.Status == DownloadService.State.STATUS_COMPLATE) {
                state.notificationBuilder.setSmallIcon(R.drawable.ic_dled);
                state.notificationBuilder.setProgress(0, 0, false);
                state.notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                state.notificationBuilder.setLights(Color.BLUE, 500, 500);
            } else if (state.download.Status == DownloadService.State.STATUS_ERROR) {
                state.notificationBuilder.setSmallIcon(R.drawable.ic_error);
            } else if (state.download.Status == DownloadService.State.STATUS_PAUSED) {
                state.notificationBuilder.setSmallIcon(R.drawable.ic_stopped);
            } else {
                state.notificationBuilder.setSmallIcon(R.drawable.ic_download);
            }
            Intent managerIntent = new Intent(context,
                    DownloadManager.class);
            managerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            managerIntent.putExtra("NotifyID", state.download.NotifyID);
            PendingIntent contentIntent = PendingIntent.getActivity(context, state.download.NotifyID,
                    managerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            state.notificationBuilder.setContentIntent(contentIntent);
        } else {
            state.notificationBuilder.setDefaults(0);
        }
        // STATUS_REDOWNLOADS is neither saved nor shown.
        if (state.download.Status != DownloadService.State.STATUS_REDOWNLOADS) {
            database.UpdateDownload(state.download);
            notificationManager.notify(state.download.NotifyID,
                    state.notificationBuilder.build());
        }
    }

    public void RemoveNotification(int NotifyID) {
        notificationManager.cancel(NotifyID);
    }
}
