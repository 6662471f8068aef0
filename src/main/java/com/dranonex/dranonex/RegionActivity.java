package com.dranonex.dranonex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

import java.util.List;

/**
 * Lists the regions and returns the picked one to the caller.
 */
public class RegionActivity extends MyActivity {

	private View progressBarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_specialty);
		progressBarView = findViewById(R.id.progress_bar);
		final RegionListAdapter adapter = new RegionListAdapter(this);
		adapter.setObjectsPerPage(1000);
		adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
			public void onLoading() {
				showProgress(true);
			}

			@Override
			public void onLoaded(List<ParseObject> parseObjects, Exception e) {
				showProgress(false);
			}
		});
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ParseObject parseObject = adapter.getItem(position);
				// The result carries the objectId and both localized names taken from the displayName arrays.
				Intent intent = new Intent();
				intent.putExtra("objectId", parseObject.getObjectId());
				intent.putExtra("displayName", new ParseJSONArrayLocaleToString().getString(parseObject.getJSONArray("displayName")));
				intent.putExtra("displayNameShort", new ParseJSONArrayLocaleToString().getString(parseObject.getJSONArray("displayNameShort")));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent();
		// RESULT_CANCELED tells the caller that no region was picked.
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	private class RegionListAdapter extends ParseQueryAdapter<ParseObject> {
		public RegionListAdapter(Context context) {
			super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
				public ParseQuery create() {
					ParseQuery query = new ParseQuery("Region");
					// Dummy rows are hidden unless the caller passes isDummy=true, which lists both kinds.
					if (!getIntent().getBooleanExtra("isDummy", false)) {
						query.whereEqualTo("isDummy", false);
					}
					query.orderByAscending("order");
					query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
					return query;
				}
			});
		}

		@Override
		public View getItemView(ParseObject object, View v, ViewGroup parent) {
			if (v == null) {
				v = View.inflate(getContext(), R.layout.item_list, null);
			}

			super.getItemView(object, v, parent);

			// Title
			TextView titleTextView = (TextView) v.findViewById(R.id.title);
			titleTextView.setText(new ParseJSONArrayLocaleToString().getString(object.getJSONArray("displayName")));

			// Icon
			ImageView iconImageView = (ImageView) v.findViewById(R.id.icon);
			// A region has nothing to drill into.
			iconImageView.setVisibility(View.INVISIBLE);

			return v;
		}
	}

	public void showProgress(final boolean show) {
		progressBarView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
}
