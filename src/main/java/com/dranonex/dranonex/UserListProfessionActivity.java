/*
 * Shows a list of users for the profession named by the "objectId" intent extra. onCreate hands
 * that id to a PlaceholderFragment, whose list is filled by UserListProfessionAdapter 25 items per
 * page. Scrolling to the end loads the next page, and tapping a row opens UserDetailActivity with
 * that item's id. A RESULT_OK coming back from that screen redraws the rows. onStart logs a view
 * event to Flurry and Answers, tagged with the current user's profession, specialty and country.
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

public class UserListProfessionActivity extends MyActivity {

    /**
     * Request code matched in onActivityResult to recognise a return from the user detail screen.
     */
    static final int REQUEST_USER_DETAIL = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_list);

        // The fragment is added only on first creation; on recreation the FragmentManager restores
        // it with its arguments, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("objectId", getIntent().getStringExtra("objectId"));

            PlaceholderFragment fragment = new PlaceholderFragment();
            fragment.setArguments(arguments);

            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Runs each time the screen comes to the foreground, so the event is counted per showing. It
     * needs a signed-in user whose profession, specialty and country pointers are set, because
     * getObjectId is called on each.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Map<String, String> params = new HashMap<String, String>();
        params.put("user", ParseUser.getCurrentUser().getObjectId());
        params.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        params.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        params.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
        // Flurry Analytics
        FlurryAgent.logEvent("The user wants to see the user list in my profession", params);
        // Fabric Analytics
        Answers.getInstance().logCustom(new CustomEvent("The user wants to see the user list in my profession")
                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
    }

    /**
     * A fragment listing the users of a profession.
     */
    public static class PlaceholderFragment extends ListFragment {

        /**
         * Scroll position from the latest onScroll call, read when scrolling stops.
         */
        private UserListProfessionAdapter adapter;
        private int currentFirstVisibleItem;
        private int currentVisibleItemCount;
        private int currentTotalItemCount;
        /**
         * Item count at which the last page load was started; it starts at 0.
         */
        private int oldLastItem;

        /**
         * The framework needs this empty constructor to recreate the fragment after a restore.
         */
        public PlaceholderFragment() {}

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            adapter = new UserListProfessionAdapter(
                    getActivity(), getArguments());
            // The page size is set before the adapter is attached to the list.
            adapter.setObjectsPerPage(25);
            setListAdapter(adapter);

            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView parent, View view, int position, long arg) {

                    // Passes the item's own objectId, unlike the following list, which unwraps a
                    // toUser pointer first.
                    ParseObject userObject =  adapter.getItem(position);

                    Intent intent = new Intent(adapter.getContext(), UserDetailActivity.class);
                    intent.putExtra("objectId", userObject.getObjectId());
                    // Started from the fragment, so the result arrives in this fragment's
                    // onActivityResult.
                    startActivityForResult(intent, REQUEST_USER_DETAIL);
                }
            });

            // Paging items when we scroll down
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                // Only records the position; the paging decision waits until scrolling settles.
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
                    // Example: with first visible 20, 5 visible and a total of 25, 20 + 5 equals
                    // 25. Once idle, the next page loads and oldLastItem becomes 25. Reaching the
                    // end again at 25 before new rows arrive skips a second load.
                    if (currentFirstVisibleItem + currentVisibleItemCount == currentTotalItemCount && scrollState == SCROLL_STATE_IDLE) {
                        // Load the next page only once per reached end of list
                        if (oldLastItem != (currentFirstVisibleItem + currentVisibleItemCount)) {
                            adapter.loadNextPage();
                            oldLastItem = currentFirstVisibleItem + currentVisibleItemCount;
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
                        // Asks the list to redraw its visible rows; the list query is not reissued
                        // here.
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }
}
