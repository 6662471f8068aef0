/*
 * Gives PickerActivity every Profession row in ascending "order" and titles each row with its
 * displayName, localized by the shared helper. The picked row returns that same localized name as
 * "displayName", next to the objectId the base class adds.
 */
package com.dranonex.dranonex;

import android.content.Intent;

import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Lists the professions and returns the picked one with its localized name.
 */
public class ProfessionActivity extends PickerActivity {

	@Override
	protected ParseQuery<ParseObject> createQuery() {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Profession");
		query.orderByAscending("order");
		return query;
	}

	@Override
	protected String titleOf(ParseObject object) {
		return localized(object, "displayName");
	}

	@Override
	protected void putResult(Intent intent, ParseObject picked) {
		intent.putExtra("displayName", localized(picked, "displayName"));
	}
}
