package com.dranonex.dranonex;

import android.content.Intent;

import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Lists the children of the specialty passed as "objectId". SpecialtyActivity starts this screen
 * with FLAG_ACTIVITY_FORWARD_RESULT, so the picked specialty goes straight back to its caller,
 * with the same extras as SpecialtyActivity returns for a specialty without children.
 */
public class SubSpecialtyActivity extends PickerActivity {

	@Override
	protected ParseQuery<ParseObject> createQuery() {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Specialty");
		query.whereEqualTo("parent", ParseObject.createWithoutData("Specialty", getIntent().getStringExtra("objectId")));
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
		intent.putExtra("displayNameShort", localized(picked, "displayNameShort"));
	}
}
