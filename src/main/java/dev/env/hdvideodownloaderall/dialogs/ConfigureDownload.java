/*
 * Dialog that takes a video URL and a file name and hands them to DownloadService as a
 * new-download request. Callers set the URL with setUrl and may prefill the name with setFileName
 * before showing it. The download button runs download and then dismisses the dialog. download
 * first calls loadAd to show an interstitial, then builds the target path under the
 * external-storage download folder and starts the service with the URL, the full path and the
 * title as extras.
 */
package dev.env.hdvideodownloaderall.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.Dalvanix.Tech.VideoDownloaderSmart.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import dev.env.hdvideodownloaderall.Tools;
import dev.env.hdvideodownloaderall.download.DownloadService;

import java.io.File;

public class ConfigureDownload extends AlertDialog {
	/**
	 * Absolute folder path made from the external storage root and the folder name from Tools;
	 * every target file is placed here.
	 */
	String downloadLocation = Environment.getExternalStorageDirectory() + Tools.getDownloadFolder();
	private View view;
	/**
	 * Field initialisers run after super(context), so getContext() already returns the dialog's
	 * context here.
	 */
	private InterstitialAd interstitialAd = new InterstitialAd(getContext());
	private String url;
	private EditText fileNameField;
	private String extension = "mp4";
	private Button cancelButton;
	private Button downloadButton;

	public ConfigureDownload(Context context) {
		super(context);
		view = View.inflate(context, R.layout.configure_new_download, null);
		view.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
		setView(view);
		fileNameField = view.findViewById(R.id.name);
		interstitialAd.setAdUnitId(getContext().getString(R.string.interstitial_full_screen));
		// The button with id play closes the dialog without downloading.
		cancelButton = view.findViewById(R.id.play);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		downloadButton = view.findViewById(R.id.download);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				download();
				dismiss();
			}
		});

	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setFileName(String name) {
		fileNameField.setText(name);
	}

	public String getUrl() {
		return this.url;
	}

	/**
	 * Any dot anywhere counts as an extension: "clip" gives "clip.mp4", while "my.clip" is
	 * returned unchanged. An empty name stays empty.
	 */
	public String getFileName() {

		String fileName = fileNameField.getText().toString();
		// Append the default extension when the name has none
		if (!fileName.isEmpty() && !fileName.matches(".*\\..*"))
			fileName += "." + extension;
		return fileName;

	}

	public void play() {

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getUrl()));
		intent.setDataAndType(Uri.parse(getUrl()), "video/*");
		getContext().startActivity(intent);
	}

	public void download() {

		loadAd();
		// getFileName appends .mp4 to a name with no dot, so this check fails only for an empty
		// field.
		if (!getFileName().isEmpty()) {
			Toast.makeText(getContext(), "Download started!",
					Toast.LENGTH_SHORT).show();
			Intent i = new Intent(getContext(), DownloadService.class);
			i.putExtra("Action", "NewDownload");
			File folder = new File(downloadLocation);

			if (!folder.exists()) {
				folder.mkdirs();
			}

			// Example: name "clip" gives downloadLocation/clip.mp4 as the fileName extra, while
			// title carries "clip.mp4".
			File targetFile = new File(downloadLocation, "/" + getFileName());
			Log.d("ConfigureDownload", "Download Link: " + getUrl());
			i.putExtra("downloadUrl", getUrl());
			i.putExtra("fileName", targetFile.toString());
			i.putExtra("quality", "64");
			i.putExtra("title", getFileName());
			i.putExtra("videoID", "1");
			getContext().startService(i);
		} else {
			Toast.makeText(getContext(), "File name cannot be empty!",
					Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Shows a ready ad at once; otherwise requests one, shows it when it arrives and then starts
	 * loading the next, which waits for the next download.
	 */
	public void loadAd() {

		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		} else {

			final AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// Swapping in an empty listener keeps the reload below from showing a second
					// ad when it finishes.
					interstitialAd.setAdListener(new AdListener() {
					});
					interstitialAd.show();
					interstitialAd.loadAd(adRequest);
				}
			});

		}

	}

}
