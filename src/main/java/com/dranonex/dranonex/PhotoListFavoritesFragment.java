/*
 * Shows the current user's favorites as a paged, pull-to-refresh list filled by
 * PhotoListFavoritesAdapter, and opens the linked photo in PhotoDetailActivity when a row is
 * tapped. onActivityCreated logs a screen event, then wires the swipe layout, the adapter, the
 * click listener and the scroll listener. The refresh and load listeners both use
 * swipeRefreshLayout, and the scroll listener needs the adapter. onScroll stores the visible
 * range, which is read when scrolling stops. oldLastItem is shared by the scroll listener, the
 * refresh listener and onActivityResult, so each bottom position starts at most one page load
 * until the list is reloaded.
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

public class PhotoListFavoritesFragment extends ListFragment {
    /**
     * Request code checked in onActivityResult to recognise returns from the detail screen.
     */
    static final int REQUEST_PHOTO_DETAIL = 1;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Bottom position (first visible index plus visible count) at which the last page load was
     * started; zero means no load has started since the last reload.
     */
    private int oldLastItem;
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int currentTotalItemCount;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Logs an app event
        Map<String, String> articleParams = new HashMap<String, String>();
        // Every value read here comes from the current user and its profession, specialty and
        // country pointers, so those must be set when the screen opens.
        articleParams.put("user", ParseUser.getCurrentUser().getObjectId());
        articleParams.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        articleParams.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        articleParams.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
        FlurryAgent.logEvent("The user is checking his favorites images", articleParams);
        Answers.getInstance().logCustom(new CustomEvent("The user is checking his favorites images")
                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));

        // The refresh layout is looked up in the host activity's view tree, not in this fragment's
        // own view.
        swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Reset before reloading so that a fresh first page can trigger paging
                        // again at the same bottom position.
                        oldLastItem = 0;
                        ((ParseQueryAdapter<ParseObject>) getListAdapter()).loadObjects();
                    }
                }
        );

        final PhotoListFavoritesAdapter photoListFavoritesAdapter = new PhotoListFavoritesAdapter(getActivity());
        // Rows are fetched twenty at a time; further pages come only from loadNextPage in the
        // scroll listener.
        photoListFavoritesAdapter.setObjectsPerPage(20);
        photoListFavoritesAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
            @Override
            public void onLoading() {

            }

            @Override
            public void onLoaded(List<ParseObject> objects, Exception e) {
                // Stops the refresh spinner after every load, whether it ended with objects or
                // with an exception.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        setListAdapter(photoListFavoritesAdapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are like objects rather than photos. The detail screen gets the linked
                // photo's id and the toUser's id.
                ParseObject activityObject = photoListFavoritesAdapter.getItem(position);

                Intent intent = new Intent(photoListFavoritesAdapter.getContext(), PhotoDetailActivity.class);
                intent.putExtra("objectId", activityObject.getParseObject("photo").getObjectId());
                intent.putExtra("user", activityObject.getParseObject("toUser").getObjectId());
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
                // Pull-to-refresh is allowed only when the first row is shown and its top edge
                // sits exactly at the list's top, so a downward swipe mid-list scrolls instead of
                // refreshing.
                swipeRefreshLayout.setEnabled((currentFirstVisibleItem == 0) && (view.getChildAt(0).getTop() == 0));

                // Example: first=15, visible=5, total=20 with the list idle and oldLastItem 0
                // loads the next page and sets oldLastItem to 20; stopping again at that same spot
                // skips the load until the total changes.
                if (currentFirstVisibleItem + currentVisibleItemCount == currentTotalItemCount
                        && scrollState == SCROLL_STATE_IDLE
                        && oldLastItem != (currentFirstVisibleItem + currentVisibleItemCount)) {
                    photoListFavoritesAdapter.loadNextPage();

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
                    case (Activity.RESULT_OK) :
                        // Only a RESULT_OK return from the detail screen reloads the list from the
                        // first page; other results leave it as it is.
                        oldLastItem = 0;
                        ((ParseQueryAdapter<ParseObject>) getListAdapter()).loadObjects();
                        break;
                }
                break;
            }
        }
    }
}
