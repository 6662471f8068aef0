package com.dranonex.dranonex;

import android.content.Intent;

import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Lists the countries and returns the picked one; hasState tells the caller whether a state must
 * be picked next.
 */
public class CountryActivity extends PickerActivity {

	@Override
	protected ParseQuery<ParseObject> createQuery() {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Country");
		query.orderByAscending("displayNameShort");
		return query;
	}

	@Override
	protected String titleOf(ParseObject object) {
		return object.getString("displayNameShort");
	}

	@Override
	protected void putResult(Intent intent, ParseObject picked) {
		intent.putExtra("displayNameShort", picked.getString("displayNameShort"));
		intent.putExtra("alpha2Code", picked.getString("alpha2Code"));
		intent.putExtra("hasState", picked.getBoolean("hasState"));
	}
}
