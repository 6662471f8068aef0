/*
 * Feeds a paged list of TagIndex rows whose tag contains the lower-cased search text from the
 * given bundle, sorted alphabetically. Each row shows the tag text, and a separate layout is shown
 * in place of the next-page row.
 */
package com.dranonex.dranonex;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

public class TagListSearchAdapter extends ParseQueryAdapter<ParseObject> {

	public TagListSearchAdapter(Context context, final Bundle bundle) {

		super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
			public ParseQuery<ParseObject> create() {
				ParseQuery<ParseObject> tagListQuery = ParseQuery.getQuery("TagIndex");
				// Expects a non-null "searchText" in the bundle, read when the query is built.
				// Matching is a substring test, so "card" also finds "cardiology".
				tagListQuery.whereContains("tag", bundle.getString("searchText").toLowerCase());
				tagListQuery.orderByAscending("tag");
				// The adapter's paging replaces this limit with its page size.
				tagListQuery.setLimit(1000);
				tagListQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
				return tagListQuery;
			}
		});

	}

	@Override
	public View getNextPageView(View v, ViewGroup parent) {
		if (v == null) {
			// This layout has no data to bind, so a recycled view is returned as it is.
			v = View.inflate(getContext(), R.layout.loading_more, null);
		}
		return v;
	}

	@Override
	public View getItemView(ParseObject tagObject, View v, ViewGroup parent) {
		if (v == null) {
			v = View.inflate(getContext(), R.layout.tag_list, null);
		}

		super.getItemView(tagObject, v, parent);

		// Tag
		TextView tagTextView = (TextView) v.findViewById(R.id.tag);
		tagTextView.setText(tagObject.getString("tag"));

		return v;
	}
}
