/*
 * Hosts a paged list of users and passes the starting intent's objectId to a list fragment as its
 * argument. Each time the activity starts, it logs an event to Flurry and Answers with the current
 * user's ids. The fragment pages 25 users at a time and loads more when scrolling stops at the
 * bottom. It opens a user's detail for a result and redraws its rows when that detail returns
 * RESULT_OK.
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

public class UserListCountryActivity extends MyActivity {

	/**
	 * Request code used both when the fragment starts the detail screen and when it checks the
	 * result.
	 */
	final static int REQUEST_USER_DETAIL = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_list);
		// On recreation the fragment manager restores the fragment itself, and adding it again
		// would put a second list in the container.
		if (savedInstanceState == null) {
			Bundle bundle = new Bundle();
			bundle.putString("objectId", getIntent().getStringExtra("objectId"));
			PlaceholderFragment placeholderFragment = new PlaceholderFragment();
			placeholderFragment.setArguments(bundle);
			getFragmentManager().beginTransaction().add(R.id.container, placeholderFragment).commit();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onStart() {
		// onStart runs on every start, including the return from the detail screen, so the event
		// is logged again each time.
		super.onStart();

		// Log
		Map<String, String> flurryParams = new HashMap<String, String>();
		// Expects a logged-in user whose profession, specialty and country pointers are all set.
		flurryParams.put("user", ParseUser.getCurrentUser().getObjectId());
		flurryParams.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
		flurryParams.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
		flurryParams.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
		FlurryAgent.logEvent("The user wants to see the user list in my country", flurryParams);
		Answers.getInstance().logCustom(new CustomEvent("The user wants to see the user list in my country")
						.putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
						.putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
						.putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
						.putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId())
		);
	}

	/**
	 * Static, so the framework can rebuild it after recreation without an outer activity instance.
	 */
	public static class PlaceholderFragment extends ListFragment {

		/**
		 * The end position for which a page was last requested. It keeps one stop at the bottom
		 * from loading twice.
		 */
		private int oldLastItem;
		private int currentFirstVisibleItem;
		private int currentVisibleItemCount;
		private int currentTotalItemCount;
		private UserListCountryAdapter adapter;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The arguments carry the objectId the activity put in its bundle.
			adapter = new UserListCountryAdapter(getActivity(), getArguments());
			adapter.setObjectsPerPage(25);
			setListAdapter(adapter);
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View view, int position, long id) {
					ParseObject parseObject = adapter.getItem(position);
					Intent intent = new Intent(adapter.getContext(), UserDetailActivity.class);
					intent.putExtra("objectId", parseObject.getObjectId());
					// Started from the fragment, so the result comes back to this fragment's
					// onActivityResult.
					startActivityForResult(intent, REQUEST_USER_DETAIL);
				}
			});
			getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					currentFirstVisibleItem = firstVisibleItem;
					currentVisibleItemCount = visibleItemCount;
					currentTotalItemCount = totalItemCount;
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					isScrollCompleted(scrollState);
				}

				private void isScrollCompleted(int scrollState) {
					// Loads only when the last visible position equals the row count and the list
					// is idle, and only once per count. Example: first 19 plus 6 visible makes 25
					// of 25, and oldLastItem 0 differs, so the next page loads and oldLastItem
					// becomes 25.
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

		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {
				case REQUEST_USER_DETAIL:
					if (resultCode == RESULT_OK) {
						// Redraws the rows from the objects already loaded. No new query runs
						// here.
						adapter.notifyDataSetChanged();
					}
					break;
			}
		}
	}
}
