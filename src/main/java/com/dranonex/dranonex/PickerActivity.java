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
 * The selector screens in SpecialtyActivity's pattern: one list of rows of a Parse class, and the
 * tapped row returned to the caller as the result. Each screen gives its query, the row title and
 * the result extras.
 */
public abstract class PickerActivity extends MyActivity {

	private View progressBarView;

	/** The rows to list. */
	protected abstract ParseQuery<ParseObject> createQuery();

	/** The title a row shows. */
	protected abstract String titleOf(ParseObject object);

	/** Puts the picked row into the result the caller reads. */
	protected abstract void putResult(Intent intent, ParseObject picked);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_specialty);
		progressBarView = findViewById(R.id.progress_bar);
		final PickerListAdapter adapter = new PickerListAdapter(this);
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
				ParseObject picked = adapter.getItem(position);
				Intent intent = new Intent();
				intent.putExtra("objectId", picked.getObjectId());
				putResult(intent, picked);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent();
		// RESULT_CANCELED tells the caller that nothing was picked.
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/** The localized name in a displayName-like array of the row. */
	protected static String localized(ParseObject object, String key) {
		return new ParseJSONArrayLocaleToString().getString(object.getJSONArray(key));
	}

	/** The query of a filter class (System, Region): dummy rows only if the caller passes isDummy=true. */
	protected ParseQuery<ParseObject> filterQuery(String className) {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(className);
		if (!getIntent().getBooleanExtra("isDummy", false)) {
			query.whereEqualTo("isDummy", false);
		}
		query.orderByAscending("order");
		return query;
	}

	private class PickerListAdapter extends ParseQueryAdapter<ParseObject> {
		public PickerListAdapter(Context context) {
			super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
				public ParseQuery<ParseObject> create() {
					ParseQuery<ParseObject> query = createQuery();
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

			TextView titleTextView = (TextView) v.findViewById(R.id.title);
			titleTextView.setText(titleOf(object));

			// These rows have nothing to drill into.
			ImageView iconImageView = (ImageView) v.findViewById(R.id.icon);
			iconImageView.setVisibility(View.INVISIBLE);

			return v;
		}
	}

	public void showProgress(final boolean show) {
		progressBarView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
}
