/*
 * Backs a list view with website entries, each pairing a display name, a parsed URL and an icon.
 * Entries are added through addWebPage and kept in order in the public websites list. getView
 * inflates a row for each position and fills its icon background and name label from the entry at
 * that index.
 */
package dev.env.hdvideodownloaderall.adapters;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Dalvanix.Tech.VideoDownloaderSmart.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class WebsitesListAdapter extends BaseAdapter {

	public ArrayList<Website> websites = new ArrayList<>();

	/**
	 * A url that URL cannot parse is dropped without notice, so the list can hold fewer entries
	 * than calls made.
	 */
	public void addWebPage(String pageName, String url, Drawable icon) {
		try {
			websites.add(new Website(pageName, new URL(url), icon));
		} catch (MalformedURLException e) {
			return;
		}
	}

	@Override
	public int getCount() {
		return websites.size();
	}

	@Override
	public Object getItem(int i) {
		return websites.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is never reused.
		View view = ViewGroup.inflate(parent.getContext(), R.layout.websites_layout, null);
		LinearLayout iconLayout = view.findViewById(R.id.icon);
		TextView textView = view.findViewById(R.id.name);
		iconLayout.setBackgroundDrawable(websites.get(i).icon);
		textView.setText(websites.get(i).name);
		return view;
	}

	public static class Website {

		public String name;
		public URL url;
		public Drawable icon;

		public Website(String pageName, URL PageUrl, Drawable pageIcon) {
			name = pageName;
			url = PageUrl;
			icon = pageIcon;
		}
	}
}
