package com.dranonex.dranonex;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

/**
 * Lists TagIndex entries whose tag contains the search text, in alphabetical order.
 */
public class TagListSearchAdapter extends ParseQueryAdapter<ParseObject> {

	public TagListSearchAdapter(Context context, final Bundle bundle) {

		super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
			public ParseQuery<ParseObject> create() {
				ParseQuery<ParseObject> photoListTagsQuery = ParseQuery.getQuery("TagIndex");
				// The bundle must hold "searchText". Because it is lower-cased, matching only
				// finds tags stored in lower case.
				photoListTagsQuery.whereContains("tag", bundle.getString("searchText").toLowerCase());
				photoListTagsQuery.orderByAscending("tag");
				// At most 1000 rows are returned per query.
				photoListTagsQuery.setLimit(1000);
				photoListTagsQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
				return photoListTagsQuery;
			}
		});

	}

	@Override
	public View getNextPageView(View v, ViewGroup parent) {
		if (v == null) {
			v = View.inflate(getContext(), R.layout.loading_more, null);
		}
		return v;
	}

	@Override
	public View getItemView(ParseObject photoObject, View v, ViewGroup parent) {
		if (v == null) {
			v = View.inflate(getContext(), R.layout.tag_list, null);
		}

		super.getItemView(photoObject, v, parent);

		// Tag
		TextView descriptionTextView = (TextView) v.findViewById(R.id.tag);
		descriptionTextView.setText(photoObject.getString("tag"));

		return v;
	}
}
