/*
 * Lists tags that match a search and opens the photo list for a tapped tag. On creation it logs a
 * search event to Flurry and Answers. It then builds a TagListSearchAdapter from the fragment
 * arguments with 25 rows per page. A scroll listener stores the latest positions in fields and
 * asks the adapter for the next page when scrolling stops at the bottom.
 */
package com.dranonex.dranonex;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Map;

public class TagListSearchFragment extends ListFragment {

	/**
	 * The end position (first visible plus visible count) for which a page was last requested. It
	 * stops one stop at the bottom from loading twice.
	 */
	private int oldLastItem;
	private int currentFirstVisibleItem;
	private int currentVisibleItemCount;
	private int currentTotalItemCount;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Log
		Map<String, String> flurryParams = new HashMap<String, String>();
		// Expects a logged-in user whose profession, specialty and country pointers are all set.
		flurryParams.put("user", ParseUser.getCurrentUser().getObjectId());
		flurryParams.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
		flurryParams.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
		flurryParams.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
		FlurryAgent.logEvent("The user wants to search by tag", flurryParams);
		Answers.getInstance().logCustom(new CustomEvent("The user wants to search by tag")
						.putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
						.putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
						.putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
						.putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId())
		);

		// The arguments must carry "searchText", which the adapter's query reads.
		final TagListSearchAdapter adapter = new TagListSearchAdapter(getActivity(), getArguments());
		adapter.setObjectsPerPage(25);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				ParseObject parseObject = adapter.getItem(position);
				Intent intent = new Intent(adapter.getContext(), PhotoListTagActivity.class);
				// Only the tag text is passed to PhotoListTagActivity, not the object id.
				intent.putExtra("tag", parseObject.getString("tag"));
				startActivity(intent);
			}
		});
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// onScroll only records positions. The decision to load waits until the scroll
				// settles in onScrollStateChanged.
				currentFirstVisibleItem = firstVisibleItem;
				currentVisibleItemCount = visibleItemCount;
				currentTotalItemCount = totalItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				isScrollCompleted(scrollState);
			}

			private void isScrollCompleted(int scrollState) {
				// Example: with 26 rows, first visible 20 and 6 visible, 20 + 6 = 26 marks the
				// bottom. When the list is idle and oldLastItem is 0, loadNextPage runs and
				// oldLastItem becomes 26. Stopping at 26 again loads nothing until the row count
				// grows.
				if (currentFirstVisibleItem + currentVisibleItemCount == currentTotalItemCount) {
					if (scrollState == SCROLL_STATE_IDLE) {
						if (oldLastItem != currentFirstVisibleItem + currentVisibleItemCount) {
							adapter.loadNextPage();
							oldLastItem = currentFirstVisibleItem + currentVisibleItemCount;
						}
					}
				}
			}
		});
	}
}
