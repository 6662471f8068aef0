/*
 * Shows the notifications list with pull-to-refresh and paging of 20 rows at a time, and opens a
 * photo or profile screen when a row is tapped. On creation it logs an analytics event, wires the
 * activity's swipe layout to reload the adapter, and installs scroll tracking. The scroll fields
 * hold the last positions reported by onScroll. The scroll-state callback reads them to decide
 * whether to load the next page, and oldLastItem remembers the end position where that last
 * happened.
 */
package com.dranonex.dranonex;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationsListFragment extends ListFragment {

    /**
     * Request code for the detail screens started from a row tap.
     */
    static final int REQUEST_NOTIFICATION_DETAIL = 1;
    private NotificationsListAdapter notificationsListAdapter;
    private int oldLastItem;
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int currentTotalItemCount;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("user", ParseUser.getCurrentUser().getObjectId());
        dimensions.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        dimensions.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        dimensions.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
        FlurryAgent.logEvent("The user is checking his notifications", dimensions);
        Answers.getInstance().logCustom(new CustomEvent("The user is checking his notifications")
                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId())
        );
        swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting oldLastItem lets paging fire again after a full reload, even if the
                // list ends at the same position as before.
                oldLastItem = 0;
                ((ParseQueryAdapter) getListAdapter()).loadObjects();
            }
        });
        notificationsListAdapter = new NotificationsListAdapter(getActivity());
        // 20 rows per page; the page size replaces the query's own limit.
        notificationsListAdapter.setObjectsPerPage(20);
        notificationsListAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
            @Override
            public void onLoading() {

            }

            @Override
            public void onLoaded(List<ParseObject> parseObjects, Exception e) {
                // Every finished load, whether from a refresh or a next page and with or without
                // an error, stops the refresh spinner.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        setListAdapter(notificationsListAdapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long arg) {
                final ParseObject activityObject = notificationsListAdapter.getItem(position);
                // Like, comment and notification rows open the photo, passing its id and the
                // recipient's id; follow rows open the follower's profile.
                switch (Type.valueOf(activityObject.getString("type"))) {
                    case like:
                    case comment:
                    case notification: {
                        Intent intent = new Intent(notificationsListAdapter.getContext(), PhotoDetailActivity.class);
                        intent.putExtra("objectId", activityObject.getParseObject("photo").getObjectId());
                        intent.putExtra("user", activityObject.getParseObject("toUser").getObjectId());
                        startActivityForResult(intent, REQUEST_NOTIFICATION_DETAIL);
                        break;
                    }
                    case follow: {
                        Intent intent = new Intent(notificationsListAdapter.getContext(), UserDetailActivity.class);
                        intent.putExtra("objectId", activityObject.getParseObject("fromUser").getObjectId());
                        startActivityForResult(intent, REQUEST_NOTIFICATION_DETAIL);
                        break;
                    }
                }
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
                isScrollCompleted(view, scrollState);
            }

            private void isScrollCompleted(AbsListView view, int scrollState) {
                // Pull-to-refresh is enabled only when the first row sits at the very top, so a
                // downward drag inside the list scrolls it instead of refreshing.
                swipeRefreshLayout.setEnabled(currentFirstVisibleItem == 0 && view.getChildAt(0).getTop() == 0);
                // Paging triggers when the last row is visible and scrolling has stopped. With 20
                // rows loaded, the first visible at 12 and 8 visible, 12 + 8 = 20 matches the
                // total. oldLastItem is 0, so the next page loads and oldLastItem becomes 20;
                // settling at that same end again does not request the page twice.
                if (currentFirstVisibleItem + currentVisibleItemCount == currentTotalItemCount && scrollState == SCROLL_STATE_IDLE) {
                    if (oldLastItem != currentFirstVisibleItem + currentVisibleItemCount) {
                        notificationsListAdapter.loadNextPage();
                        oldLastItem = currentFirstVisibleItem + currentVisibleItemCount;
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the detail screens are accepted but trigger no action.
        switch (requestCode) {
            case REQUEST_NOTIFICATION_DETAIL:
                break;
        }
    }

    // Activity types
    private enum Type {notification, follow, like, comment}
}
