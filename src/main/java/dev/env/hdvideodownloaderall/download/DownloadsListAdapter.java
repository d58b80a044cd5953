/*
 * Renders Download records in a ListView using the notification row layout, so each row shows the
 * file name, a percent progress bar and either a progress line or the status text. Rows are
 * inflated fresh on each getView call, and all their child views are made non-clickable and
 * non-focusable so the list row itself receives taps.
 */
package dev.env.hdvideodownloaderall.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Dalvanix.Tech.VideoDownloaderSmart.R;

import dev.env.hdvideodownloaderall.Tools;

import java.util.ArrayList;

public class DownloadsListAdapter extends ArrayAdapter<Download> {
    public DownloadsListAdapter(Context context, int resource,
                                Download[] objects, ListView list) {
        super(context, resource, objects);
        this.objects = objects;
        this.list = list;
    }

    public Download[] objects;
    public ListView list;

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The context must be an Activity, since the inflater comes from it.
        LayoutInflater inflater = ((Activity) getContext())
                .getLayoutInflater();
        Download download = objects[position];
        View row = inflater.inflate(R.layout.custom_notification_layout,
                parent, false);
        row.setId(position);

        row.findViewById(R.id.imageView1)
                .setVisibility(View.GONE);
        TextView txtName = row.findViewById(R.id.txtName);
        TextView txtProgress = row
                .findViewById(R.id.txtProgress);
        TextView txtSpeed = row.findViewById(R.id.txtSpeed);
        ProgressBar pgDownload = row
                .findViewById(R.id.pgDownload);
        // Guarantees a 0..100 scale for the percent values set below.
        if(pgDownload.getMax() < 100) {
            pgDownload.setMax(100);
        }
        // Makes the inner views non-clickable and non-focusable so they don't take clicks from the
        // list item.
        for (View v : getAllChildren(row)) {
            v.setClickable(false);
            v.setFocusable(false);
        }
        // Shows the text after the last slash, so "/sdcard/dl/a.mp4" gives "a.mp4". A name with no
        // slash is shown whole.
        txtName.setText(download.fileName.substring(download.fileName.lastIndexOf("/") + 1, download.fileName.length()));
        if (pgDownload.getProgress() != download.percent()) {
            pgDownload.setProgress(download.percent());
        }
        txtSpeed.setText(Tools.ConvertByte(download.Speed) + "/s");
        // An empty TStatus, which the service sets during active transfer, shows percent and
        // sizes. Otherwise the status text is shown as is.
        if (download.TStatus.isEmpty()) {
            txtProgress.setText(download.percent() + "% ("
                    + Tools.ConvertByte(download.Downloaded) + " / " + Tools.ConvertByte(download.TotalBytes) + ")");
        } else {
            txtProgress.setText(download.TStatus);
        }
        // A completed download hides the speed.
        if (download.Status == Download.COMPLETE) {
            txtSpeed.setVisibility(View.GONE);
        }
        pgDownload.setProgress(download.percent());
        return row;
    }

    /**
     * Collects views recursively. A non-group view returns itself, and a group adds itself
     * together with each child's subtree.
     */
    private ArrayList<View> getAllChildren(View v) {
        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<>();

        ViewGroup viewGroup = (ViewGroup) v;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            ArrayList<View> viewArrayList = new ArrayList<>();
            viewArrayList.add(v);
            viewArrayList.addAll(getAllChildren(child));
            result.addAll(viewArrayList);
        }
        return result;
    }

    public Download getItemAtPosition(int pos) {
        return objects[pos];
    }
}
