/*
 * Lists only the State rows whose country pointer matches the "objectId" extra the caller passes,
 * sorted by displayNameShort. The picked state returns its displayNameShort together with its own
 * objectId, which PickerActivity puts under the same "objectId" key.
 */
package com.dranonex.dranonex;

import android.content.Intent;

import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Lists the states of the country passed as "objectId" and returns the picked one.
 */
public class StateActivity extends PickerActivity {

	@Override
	protected ParseQuery<ParseObject> createQuery() {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("State");
		query.whereEqualTo("country", ParseObject.createWithoutData("Country", getIntent().getStringExtra("objectId")));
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
	}
}
