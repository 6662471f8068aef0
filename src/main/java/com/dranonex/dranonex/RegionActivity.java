/*
 * Lists Region rows through filterQuery, so dummy regions appear only when the caller passes
 * isDummy=true, and rows follow "order". The picked region returns its localized displayName and
 * displayNameShort beside its objectId.
 */
package com.dranonex.dranonex;

import android.content.Intent;

import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Lists the regions and returns the picked one with its localized names.
 */
public class RegionActivity extends PickerActivity {

	@Override
	protected ParseQuery<ParseObject> createQuery() {
		return filterQuery("Region");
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
