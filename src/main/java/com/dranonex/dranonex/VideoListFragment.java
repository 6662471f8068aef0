/*
 * Shows the video list, logs that the user opened it, and wires pull-to-refresh and paging by
 * hand. The adapter loads 20 videos per page; scroll callbacks record the visible range, and when
 * scrolling stops at the bottom the next page is requested once for that end position.
 * Pull-to-refresh reloads from the first page and is enabled only while the list sits at its very
 * top.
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

public class VideoListFragment extends ListFragment {

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * These three fields hold the last onScroll arguments, which are read when the scroll state
     * changes.
     */
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int currentTotalItemCount;
    /**
     * The list end at which the last page request was made; it is 0 after a refresh.
     */
    private int oldLastItem;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /** Flurry Analytics - User checking videos **/
        Map<String, String> dimensions = new HashMap<>();
        // Needs a logged-in current user whose profession, specialty and country pointers are set,
        // since getObjectId is called on each of them directly.
        dimensions.put("user", ParseUser.getCurrentUser().getObjectId());
        dimensions.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        dimensions.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        dimensions.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
        FlurryAgent.logEvent("The user is checking videos", dimensions);

        /** Crashlytics Answers Analytics - User checking videos **/
        Answers.getInstance().logCustom(new CustomEvent("The user is checking videos")
                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId())
        );

        // The refresh layout is looked up in the activity's views, so the hosting layout must
        // contain swipe_refresh.
        swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting oldLastItem lets the bottom of the reloaded list request a page again,
                // even at the same position.
                oldLastItem = 0;
                ((ParseQueryAdapter) getListAdapter()).loadObjects();
            }
        });

        final VideoListAdapter videoListAdapter = new VideoListAdapter(getActivity());
        videoListAdapter.setObjectsPerPage(20);
        videoListAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
            @Override
            public void onLoading() {
            }

            @Override
            public void onLoaded(List<ParseObject> objects, Exception e) {
                // Stops the refresh spinner after every load, whether it succeeded or failed.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        setListAdapter(videoListAdapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                ParseObject videoObject = videoListAdapter.getItem(position);
                Intent intent = new Intent(videoListAdapter.getContext(), VideoDetailActivity.class);
                // The detail screen receives the video id under the key objectId.
                intent.putExtra("objectId", videoObject.getObjectId());
                startActivity(intent);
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
                // Refresh is enabled only when the first row is the first visible one and its top
                // is flush with the list's top, so a pull in mid-list scrolls instead of
                // refreshing.
                swipeRefreshLayout.setEnabled(currentFirstVisibleItem == 0 && view.getChildAt(0).getTop() == 0);

                // Example: with rows 15 to 19 visible out of 20, 15 + 5 equals 20, so stopping
                // there requests the next page and records 20; stopping at 20 again requests
                // nothing until the list grows.
                if (currentFirstVisibleItem + currentVisibleItemCount == currentTotalItemCount
                        && scrollState == SCROLL_STATE_IDLE) {
                    if (oldLastItem != currentFirstVisibleItem + currentVisibleItemCount) {
                        videoListAdapter.loadNextPage();
                        oldLastItem = currentFirstVisibleItem + currentVisibleItemCount;
                    }
                }
            }
        });
    }
}
