/*
 * Shows the home feed from PhotoListHomeAdapter as a paged, pull-to-refresh list and opens a
 * tapped photo in PhotoDetailActivity. onActivityCreated logs a screen event, then wires the swipe
 * layout, the adapter, the click listener and the scroll listener. onScroll stores the visible
 * range. When scrolling stops, the listener decides whether refresh is allowed and whether to load
 * another page. oldLastItem is shared by the scroll listener, the refresh listener and
 * onActivityResult, so each bottom position triggers at most one page load until the list is
 * reloaded.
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

public class PhotoListHomeFragment extends ListFragment {
    static final int REQUEST_PHOTO_DETAIL = 1;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Last bottom position (first visible index plus visible count) at which a page load was
     * started; 0 after a reload.
     */
    private int oldLastItem;
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int currentTotalItemCount;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Logs an app event
        Map<String, String> articleParams = new HashMap<String, String>();
        // These reads assume the current user has profession, specialty and country pointers set.
        articleParams.put("user", ParseUser.getCurrentUser().getObjectId());
        articleParams.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        articleParams.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        articleParams.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
        FlurryAgent.logEvent("The user is checking his home images", articleParams);
        Answers.getInstance().logCustom(new CustomEvent("The user is checking his home images")
                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));

        // Found through the host activity, so the activity's layout must contain
        // R.id.swipe_refresh.
        swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Cleared so paging is not blocked at the same bottom position after the
                        // reload.
                        oldLastItem = 0;
                        ((ParseQueryAdapter<ParseObject>) getListAdapter()).loadObjects();
                    }
                }
        );

        final PhotoListHomeAdapter photoListHomeAdapter = new PhotoListHomeAdapter(getActivity());
        // Twenty rows per page; later pages are requested by the scroll listener.
        photoListHomeAdapter.setObjectsPerPage(20);
        photoListHomeAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
            @Override
            public void onLoading() {

            }

            @Override
            public void onLoaded(List<ParseObject> objects, Exception e) {
                // Ends the refresh spinner after each load, including failed ones.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        setListAdapter(photoListHomeAdapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows here are Photo objects themselves, so the photo's own id and its owner's id
                // go to the detail screen.
                ParseObject photoObject = photoListHomeAdapter.getItem(position);

                Intent intent = new Intent(photoListHomeAdapter.getContext(), PhotoDetailActivity.class);
                intent.putExtra("objectId", photoObject.getObjectId());
                intent.putExtra("user", photoObject.getParseObject("user").getObjectId());
                startActivityForResult(intent, REQUEST_PHOTO_DETAIL);
            }
        });

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                isScrollCompleted(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                currentFirstVisibleItem = firstVisibleItem;
                currentVisibleItemCount = visibleItemCount;
                currentTotalItemCount = totalItemCount;
            }

            private void isScrollCompleted(AbsListView view, int scrollState) {
                // Refresh is enabled only when the list is scrolled fully to the top, with the
                // first row's top edge at zero.
                swipeRefreshLayout.setEnabled((currentFirstVisibleItem == 0) && (view.getChildAt(0).getTop() == 0));

                // Example: first=40, visible=6, total=46, idle, with oldLastItem 20 starts a load
                // and sets oldLastItem to 46; another stop at 46 does nothing.
                if (currentFirstVisibleItem + currentVisibleItemCount == currentTotalItemCount
                        && scrollState == SCROLL_STATE_IDLE
                        && oldLastItem != (currentFirstVisibleItem + currentVisibleItemCount)) {
                    photoListHomeAdapter.loadNextPage();

                    oldLastItem = currentFirstVisibleItem + currentVisibleItemCount;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case (REQUEST_PHOTO_DETAIL) : {
                switch (resultCode) {
                    // A RESULT_OK return from the detail screen reloads from the first page; other
                    // results change nothing.
                    case (Activity.RESULT_OK) :
                        oldLastItem = 0;
                        ((ParseQueryAdapter<ParseObject>) getListAdapter()).loadObjects();
                        break;
                }
                break;
            }
        }
    }
}
