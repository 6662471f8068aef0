/*
 * Hosts a list of users for the id passed in the "objectId" intent extra. onCreate copies that id
 * into the arguments of a PlaceholderFragment. onStart logs a screen event with the current user's
 * id and profession, specialty and country ids each time the screen becomes visible. The fragment
 * binds a UserListSpecialtyAdapter at 25 users per page and opens UserDetailActivity for a result
 * when a row is tapped. It loads the next page when scrolling stops at the end, and asks the list
 * to redraw when the detail screen returns RESULT_OK.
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

public class UserListSpecialtyActivity extends MyActivity {

    /**
     * This request code is how onActivityResult recognizes that the detail screen has returned.
     */
    static final int REQUEST_USER_DETAIL = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_list);

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it and adding it again would stack a second list.
        if (savedInstanceState == null) {

            Bundle userListSpecialtyBundle = new Bundle();
            // The id from the launching intent becomes the fragment's arguments, which are passed
            // to the adapter.
            userListSpecialtyBundle.putString("objectId", getIntent().getStringExtra("objectId"));

            PlaceholderFragment firstFragment = new PlaceholderFragment();
            firstFragment.setArguments(userListSpecialtyBundle);

            getFragmentManager().beginTransaction().add(R.id.container, firstFragment).commit();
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

        //Seteo en que ventana estoy y qué acción voy a realizar en Flurry
        Map<String, String> articleParams = new HashMap<>();

        // Each of these pointers must be set on the current user, since their ids are read
        // directly. Because this runs in onStart, the event is logged again each time the user
        // comes back, for example from the detail screen.
        articleParams.put("user", ParseUser.getCurrentUser().getObjectId());
        articleParams.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        articleParams.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        articleParams.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());

        //Logueo el evento en Flurry
        FlurryAgent.logEvent("The user wants to see the user list in my specialty", articleParams);

        //Logueo el evento en Crashlytics
        Answers.getInstance().logCustom(new CustomEvent("The user wants to see the user list in my specialty")
                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends ListFragment {

        /**
         * The adapter is kept in a field so onActivityResult can reach it after the detail screen
         * returns.
         */
        private UserListSpecialtyAdapter adapter;

        private int currentFirstVisibleItem;
        private int currentVisibleItemCount;
        private int currentTotalItemCount;
        /**
         * The scroll snapshot is written by onScroll and read when scrolling stops. oldLastItem
         * holds the end position of the last page load.
         */
        private int oldLastItem;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {

            super.onActivityCreated(savedInstanceState);

            adapter = new UserListSpecialtyAdapter(getActivity(), getArguments());
            // Each page asks for 25 users.
            adapter.setObjectsPerPage(25);
            setListAdapter(adapter);

            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView adapterView, View view, int position, long id) {

                    ParseObject userObject = adapter.getItem(position);

                    Intent userDetail = new Intent(adapter.getContext(), UserDetailActivity.class);
                    userDetail.putExtra("objectId", userObject.getObjectId());
                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult.
                    startActivityForResult(userDetail, REQUEST_USER_DETAIL);
                }
            });

            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    currentFirstVisibleItem = firstVisibleItem;
                    currentVisibleItemCount = visibleItemCount;
                    currentTotalItemCount = totalItemCount;
                }

                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    isScrollCompleted(scrollState);
                }

                private void isScrollCompleted(int scrollState) {

                    // For example, with first row 20, 5 visible and 25 in total, the list is at
                    // its end. A load then runs only if the last load was not also at position 25.
                    if (currentFirstVisibleItem + currentVisibleItemCount == currentTotalItemCount) {
                        if (scrollState == SCROLL_STATE_IDLE) {

                            /** To avoid multiple calls for loadNextPage() method
                             * Check if last loadNextPage() call's last item had been already visible
                             */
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

                    // Only RESULT_OK asks the list to redraw its rows. Other result codes leave it
                    // as it is.
                    if (resultCode == Activity.RESULT_OK)
                        adapter.notifyDataSetChanged();

                    break;
            }
        }
    }
}
