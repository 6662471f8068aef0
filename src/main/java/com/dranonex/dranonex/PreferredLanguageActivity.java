package com.dranonex.dranonex;

import android.content.Intent;

import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Lists the languages and returns the picked one. A Language keeps its displayName as a plain
 * string.
 */
public class PreferredLanguageActivity extends PickerActivity {

	@Override
	protected ParseQuery<ParseObject> createQuery() {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Language");
		query.orderByAscending("displayName");
		return query;
	}

	@Override
	protected String titleOf(ParseObject object) {
		return object.getString("displayName");
	}

	@Override
	protected void putResult(Intent intent, ParseObject picked) {
		intent.putExtra("displayName", picked.getString("displayName"));
	}
}
