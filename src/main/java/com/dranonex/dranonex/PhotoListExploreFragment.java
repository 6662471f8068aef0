/*
 * Hosts the explore list. It builds a PhotoListExploreAdapter from the fragment arguments with 20
 * rows per page, adds pull-to-refresh, opens PhotoDetailActivity when a row is tapped, and loads
 * the next page when the list stops at its end. onScroll saves the visible window into fields, and
 * onScrollStateChanged reads them to decide whether refresh is enabled and whether to fetch more.
 * oldLastItem is reset to 0 on each full reload, whether it comes from a swipe or from the detail
 * screen returning RESULT_OK.
 */
package com.dranonex.dranonex;

import android.app.Activity;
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

public class PhotoListExploreFragment extends ListFragment {
    /**
     * The request code that onActivityResult uses to recognise the result of the detail screen.
     */
    static final int REQUEST_PHOTO_DETAIL = 1;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The end position (first visible + visible count) at which loadNextPage was last called.
     * Repeated idle events at the same bottom therefore don't request the same page twice.
     */
    private int oldLastItem;
    /**
     * These three fields hold the values from the latest onScroll call; they are read when the
     * scroll state changes.
     */
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int currentTotalItemCount;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Logs an exploring event with the current user's ids each time onActivityCreated runs.
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("user", ParseUser.getCurrentUser().getObjectId());
        dimensions.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        dimensions.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        dimensions.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
        FlurryAgent.logEvent("The user is exploring images", dimensions);
        Answers.getInstance().logCustom(new CustomEvent("The user is exploring images")
                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId())
        );

        // The SwipeRefreshLayout is looked up in the activity's layout, not the fragment's, so the
        // activity must already contain swipe_refresh.
        swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reset so that, after the list reloads from page one, reaching the same end
                // position can trigger a page load again.
                oldLastItem = 0;
                ((ParseQueryAdapter) getListAdapter()).loadObjects();
            }
        });

        final PhotoListExploreAdapter photoListExploreAdapter = new PhotoListExploreAdapter(getActivity(), getArguments());
        // Each page holds 20 rows.
        photoListExploreAdapter.setObjectsPerPage(20);
        photoListExploreAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
            @Override
            public void onLoading() {

            }

            @Override
            public void onLoaded(List<ParseObject> parseObjects, Exception e) {
                // Stops the refresh spinner when any load finishes, whether it succeeded or
                // failed.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        setListAdapter(photoListExploreAdapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long arg) {
                ParseObject photoObject = photoListExploreAdapter.getItem(position);
                Intent intent = new Intent(photoListExploreAdapter.getContext(), PhotoDetailActivity.class);
                intent.putExtra("objectId", photoObject.getObjectId());
                // Passes the photo id and its author's id; the photo's user pointer must be
                // present.
                intent.putExtra("user", photoObject.getParseObject("user").getObjectId());
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(intent, REQUEST_PHOTO_DETAIL);
            }
        });

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                currentFirstVisibleItem = firstVisibleItem;
                currentVisibleItemCount = visibleItemCount;
                currentTotalItemCount = totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                isScrollCompleted(view, scrollState);
            }

            private void isScrollCompleted(AbsListView view, int scrollState) {
                // Refresh is enabled only when the first row is at the very top, so a downward
                // swipe in mid-list scrolls the list instead of refreshing it.
                swipeRefreshLayout.setEnabled(currentFirstVisibleItem == 0 && view.getChildAt(0).getTop() == 0);
                // For example, with first = 15, visible = 5 and total = 20, the end is reached.
                // When the list is idle and oldLastItem is not 20, the next page loads and
                // oldLastItem becomes 20; another idle event at 20 does nothing until the total
                // grows.
                if (currentFirstVisibleItem + currentVisibleItemCount == currentTotalItemCount && scrollState == SCROLL_STATE_IDLE) {
                    if (oldLastItem != currentFirstVisibleItem + currentVisibleItemCount) {
                        photoListExploreAdapter.loadNextPage();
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
            case REQUEST_PHOTO_DETAIL:
                if (resultCode == Activity.RESULT_OK) {
                    // When the detail screen returns RESULT_OK, the whole list reloads from page
                    // one.
                    oldLastItem = 0;
                    ((ParseQueryAdapter) getListAdapter()).loadObjects();
                }
                break;
        }
    }
}
