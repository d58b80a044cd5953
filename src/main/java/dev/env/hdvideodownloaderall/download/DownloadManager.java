/*
 * Activity that lists the rows from Database and lets the user act on one through a context menu.
 * onCreate loads the list once, then a Timer reloads it every two seconds through UpdateUI until
 * onDestroy. A tap stores that Download in the download field, and the menu is built from its
 * status and whether its file exists. The menu then deletes, stops or resumes, redownloads or
 * opens the file; service requests go to DownloadService as an Action extra with the NotifyID.
 */
package dev.env.hdvideodownloaderall.download;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Dalvanix.Tech.VideoDownloaderSmart.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import dev.env.hdvideodownloaderall.RateUs;
import dev.env.hdvideodownloaderall.Tools;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadManager extends AppCompatActivity {

	/**
	 * Row position of the last tap, used only in a log line.
	 */
	int list_position;
	private Database database;
	/**
	 * The record picked by the last tap; both the context menu and its handler read it.
	 */
	private Download download;
	private TextView loadingTextView;
	private ListView listView;
	private Handler handler;
	private Timer timer;
	private DownloadsListAdapter downloadsListAdapter;
	private ProgressBar progressBar;
	public EditText searchView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.download_manager);

		AdView adView = this.findViewById(R.id.videoAdView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		RateUs.app_launched(this);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("Download Manager");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		database = new Database(this);
		handler = new Handler();
		Bundle bundle = this.getIntent().getExtras();
		// When opened with a NotifyID extra, the activity passes it on to DownloadService with
		// action RN before building the list.
		if (bundle != null && bundle.containsKey("NotifyID")) {
			int ID = bundle.getInt("NotifyID");
			Intent i = new Intent(this, DownloadService.class);
			i.putExtra("Action", "RN");
			i.putExtra("NotifyID", ID);
			startService(i);
		}

		listView = findViewById(R.id.lstDownloads);
		loadingTextView = findViewById(R.id.txtLoad);
		progressBar = findViewById(R.id.progressBar);
		loadingTextView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				download = downloadsListAdapter.getItemAtPosition(position);
				list_position = position;
				// Registering only for this call lets a plain tap open the menu, and unregistering
				// right after keeps long presses from opening it.
				registerForContextMenu(view);
				openContextMenu(view);
				unregisterForContextMenu(view);
			}
		});

		// GetDownloads returns null only while the static handle is unset, and the constructor
		// just above sets it, so the array is non-null here.
		Download[] Downloads = database.GetDownloads();
		downloadsListAdapter = new DownloadsListAdapter(this, R.layout.custom_notification_layout, Downloads, listView);

		listView.setAdapter(downloadsListAdapter);
		if (Downloads.length > 0) {
			loadingTextView.setText(getString(R.string.loading));
			loadingTextView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
			loadingTextView.setText(getString(R.string.NoDownload));
		}

		// First run after 1 ms, then every 2000 ms until onDestroy; the Timer thread only posts to
		// handler, so UpdateUI runs on the main thread.
		timer = new Timer();
		timer.schedule(new Updater(), 1, 2000);
	}

	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void UpdateUI() {
		// If a tick throws, the exception is caught and dropped, and the next run two seconds
		// later tries again.
		try {
			Download[] Downloads = database.GetDownloads();
			// With the same count the adapter is kept and only its rows are refreshed; a different
			// count builds and sets a new adapter.
			if (Downloads.length == downloadsListAdapter.objects.length) {
				downloadsListAdapter.objects = Downloads;
				downloadsListAdapter.notifyDataSetChanged();
			} else {
				downloadsListAdapter = new DownloadsListAdapter(this, R.layout.custom_notification_layout, Downloads, listView);
				listView.setAdapter(downloadsListAdapter);
			}

			if (Downloads.length > 0) {
				loadingTextView.setText(getString(R.string.loading));
				loadingTextView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
				loadingTextView.setText(getString(R.string.NoDownload));
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu mn, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// Item ids: 4 deletes the record and file, 5 the record only, 6 stops or resumes, 7
		// redownloads, 8 opens the file. Stop and Resume share id 6, and both send SR.
		File video = new File(download.fileName);
		if (download.Status == Download.COMPLETE && video.exists()) {
			mn.add(0, 8, 0, getString(R.string.Open_Playlist));
		}

		mn.add(0, 4, 0, getString(R.string.Delete));

		if (download.Status == Download.COMPLETE) {
			mn.add(0, 5, 0, getString(R.string.DeleteFL));
		}

		if (download.Status == Download.DOWNLOADING) {
			mn.add(0, 6, 0, getString(R.string.Stop));
		}

		if (download.Status == Download.ERROR || download.Status == Download.STOPPED || download.Status == Download.NOTSTARTED) {
			mn.add(0, 6, 0, getString(R.string.Resume));
		}

		// Redownload appears for any record that is not downloading and whose file is missing,
		// including a COMPLETE one.
		if ((download.Status != Download.DOWNLOADING && !video.exists())) {
			mn.add(0, 7, 0, getString(R.string.Redownload));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case 4:
				loadingTextView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				database.DeleteDownload(download.NotifyID);
				Log.i("", "file deleted" + download.fileName);
				// Removes the media store entry whose data path equals the file name, then deletes
				// the file itself.
				getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{download.fileName});
				File file = new File(download.fileName);
				file.delete();
				Toast.makeText(this, getString(R.string.FileDeleted), Toast.LENGTH_SHORT).show();

				// Rebuilds the adapter at once instead of waiting for the next timer tick.
				Download[] Dls = database.GetDownloads();
				downloadsListAdapter = new DownloadsListAdapter(this, R.layout.custom_notification_layout, Dls, listView);
				listView.setAdapter(downloadsListAdapter);
				if (Dls.length > 0) {
					loadingTextView.setText(getString(R.string.loading));
					loadingTextView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				} else {
					loadingTextView.setText(R.string.NoDownload);
				}
				break;
			// Unlike case 4, only the database row is removed; the file and its media store entry
			// stay.
			case 5:
				loadingTextView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				database.DeleteDownload(download.NotifyID);

				Download[] Dl = database.GetDownloads();
				downloadsListAdapter = new DownloadsListAdapter(this, R.layout.custom_notification_layout, Dl, listView);
				listView.setAdapter(downloadsListAdapter);
				if (Dl.length > 0) {
					loadingTextView.setText(getString(R.string.loading));
					loadingTextView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				} else {
					loadingTextView.setText(getString(R.string.NoDownload));
				}
				break;
			case 6:
				Intent i = new Intent(this, DownloadService.class);
				i.putExtra("Action", "SR");
				i.putExtra("NotifyID", download.NotifyID);
				startService(i);
				break;

			case 7:
				// Any file already at the path is deleted before the service gets the Redl action.
				File file1 = new File(download.fileName);
				file1.delete();
				Intent i2 = new Intent(this, DownloadService.class);
				i2.putExtra("Action", "Redl");
				i2.putExtra("NotifyID", download.NotifyID);
				startService(i2);
				break;

			case 8:
				// If no app can open the file, or anything else fails, the exception is dropped
				// and the tap does nothing.
				try {
					if (Tools.isOnline(this)) {

					}
					Log.i("pos", "" + list_position);
					// The record kept at click time, even if the list has changed since.
					Log.i("filename", download.fileName);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(download.fileName));
					intent.setDataAndType(Uri.parse(download.fileName), "video/*");
					startActivity(intent);
				} catch (Exception e) {

				}
				break;
		}
		return true;

	}

	/**
	 * timer.cancel in onDestroy stops further ticks, but a post already queued on handler can
	 * still run afterwards.
	 */
	class Updater extends TimerTask {
		public void run() {
			handler.post(new Runnable() {
				public void run() {
					UpdateUI();
				}
			});
		}
	}


}
