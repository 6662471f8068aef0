/*
 * Shows the users who liked one photo, whose objectId arrives as the "objectId" intent extra.
 * onCreate passes that id to a list fragment through its arguments, and the fragment hands it to
 * UserListFavoritesAdapter. onStart logs an analytics event tagged with the signed-in user's ids.
 * The fragment pages the list 25 rows at a time and asks for the next page once the list rests at
 * its bottom. Tapping a row opens that liker's detail screen, and an OK result redraws the rows.
 */
package com.dranonex.dranonex;

import android.app.Activity;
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

public class UserListFavoritesActivity extends MyActivity {

    /**
     * Request code that the fragment's onActivityResult matches when the detail screen returns.
     */
    static final int REQUEST_USER_DETAIL = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_list);
        // On recreation the FragmentManager restores the fragment by itself; adding one again
        // would stack a second list.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            // Copying the id into the fragment's arguments keeps it available after the fragment
            // is recreated.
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
        super.onStart();

        // Flurry analytics
        Map<String, String> articleParams = new HashMap<String, String>();
        // The current user and their "profession", "specialty" and "country" pointers are all
        // dereferenced, so each of them must be set.
        articleParams.put("user", ParseUser.getCurrentUser().getObjectId());
        articleParams.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        articleParams.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        articleParams.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
        FlurryAgent.logEvent("The user wants to see the likers list from detail view", articleParams);

        // Crashlytics analytics
        Answers.getInstance().logCustom(new CustomEvent("The user wants to see the likers list from detail view")
                        .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                        .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                        .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                        .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId())
        );
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends ListFragment {

        private UserListFavoritesAdapter adapter;
        /**
         * These last values reported by onScroll are read by isScrollCompleted when scrolling
         * stops.
         */
        private int currentFirstVisibleItem;
        private int currentVisibleItemCount;
        private int currentTotalItemCount;
        /**
         * Holds the bottom position at which a page was last requested, so the same position does
         * not trigger a second load.
         */
        private int oldLastItem;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            adapter = new UserListFavoritesAdapter(getActivity(), getArguments());
            // The adapter fetches 25 objects per page; further pages come from loadNextPage.
            adapter.setObjectsPerPage(25);
            setListAdapter(adapter);
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // Each item is a like Activity, so the person shown and opened is its
                    // "fromUser".
                    ParseObject userObject = adapter.getItem(position).getParseObject("fromUser");
                    Intent intent = new Intent(adapter.getContext(), UserDetailActivity.class);
                    intent.putExtra("objectId", userObject.getObjectId());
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
                    // Example: with first item 15, 10 visible and 25 in total, 15 + 10 == 25, so
                    // the list is at its bottom. Once it is idle and oldLastItem is not 25, the
                    // next page loads and oldLastItem becomes 25.
                    if (currentFirstVisibleItem + currentVisibleItemCount == currentTotalItemCount) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            if (oldLastItem != currentFirstVisibleItem + currentVisibleItemCount) {
                                adapter.loadNextPage();
                                oldLastItem = currentFirstVisibleItem + currentVisibleItemCount;
                            }
                        }
                    }
                }

            });
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case REQUEST_USER_DETAIL:
                    if (resultCode == Activity.RESULT_OK) {
                        // notifyDataSetChanged makes the list rebind the visible rows, which
                        // rereads each row's follow state after the detail screen may have changed
                        // it.
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }

    }
}
