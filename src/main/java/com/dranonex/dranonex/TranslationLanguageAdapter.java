/*
 * Backs a list with a string-to-string map fetched once from the cloud function
 * Translator.getLangs and shows the values sorted alphabetically. Until the call succeeds the map
 * is empty, so the list has no rows. On failure it stays empty.
 */
package com.dranonex.dranonex;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeMap;

public class TranslationLanguageAdapter extends BaseAdapter {

	private HashMap<String, String> mData = new HashMap<String, String>();
	/**
	 * Keys of mData in display order. It stays null until the response arrives, while getCount is
	 * still zero.
	 */
	private ArrayList<String> mKeys;
	private Context context;

	/**
	 * Orders keys by their mapped values, so {"x":"Beta","y":"Alpha"} gives the keys [y, x].
	 */
	private Comparator<String> sortByValue = new Comparator<String>() {
		public int compare(String o1, String o2) {
			return mData.get(o1).compareTo(mData.get(o2));
		}
	};

	public TranslationLanguageAdapter(Context context) {
		this.context = context;
		ParseCloud.callFunctionInBackground("Translator.getLangs", new HashMap<String, String>(), new FunctionCallback<HashMap<String, String>>() {
			public void done(HashMap<String, String> response, ParseException e) {
				if (e == null) {
					// Data, keys and the redraw all change together inside the callback, so
					// getCount and mKeys stay in step.
					mData = response;
					mKeys = new ArrayList<String>(mData.keySet());
					Collections.sort(mKeys, sortByValue);
					notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public TreeMap<String, String> getItem(int position) {
		TreeMap<String, String> item = new TreeMap<String, String>();
		item.put(mKeys.get(position), mData.get(mKeys.get(position)));
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null) {
			v = View.inflate(context, R.layout.activity_translation_language, null);
		}

		// Title
		TextView titleTextView = (TextView) v.findViewById(R.id.title);
		titleTextView.setText(getItem(position).firstEntry().getValue());

		return v;
	}
}
