/*
 * Shows the popular-photos list and connects its adapter to pull-to-refresh, item clicks and
 * paging while scrolling. onActivityCreated first logs a screen-view event with the current user's
 * profile ids. It then attaches the host activity's SwipeRefreshLayout, sets the adapter at 20
 * objects per page and installs the listeners. onScroll stores positions in fields, and when
 * scrolling state changes those fields decide whether refresh is enabled and whether another page
 * loads. oldLastItem remembers the end position that last triggered paging so one arrival at the
 * end loads only once; every full reload resets it to 0. onActivityResult reloads the list when
 * the detail screen returns RESULT_OK.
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

public class PhotoListWhatsHotFragment extends ListFragment {
    /**
     * Request code for the detail screen, matched in onActivityResult to decide on a reload.
     */
    static final int REQUEST_PHOTO_DETAIL = 1;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Shared between onScroll, which writes them, and isScrollCompleted, which reads them once
     * scrolling state changes.
     */
    private int currentFirstVisibleItem, currentVisibleItemCount, currentTotalItemCount, oldLastItem;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //HashMap para FlurryAnalytics
        Map<String, String> postImpression = new HashMap<String, String>();
        postImpression.put("user", ParseUser.getCurrentUser().getObjectId());
        postImpression.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        postImpression.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        postImpression.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
        FlurryAgent.logEvent("The user is checking popular images", postImpression);

        //HashMap para Answers Analytics
        Answers.getInstance().logCustom(new CustomEvent("The user is checking popular images")
                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));

        //swipe refresh layout
        swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_refresh);
        // A refresh restarts from the first page, so oldLastItem goes back to 0 to let paging
        // trigger again at the new end.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        oldLastItem = 0;
                        ((ParseQueryAdapter<?>) getListAdapter()).loadObjects();
                    }
                }
        );

        final PhotoListWhatsHotAdapter photoListWhatsHotAdapter = new PhotoListWhatsHotAdapter(getActivity());
        // Each loadNextPage call appends up to 20 more photos to those already shown.
        photoListWhatsHotAdapter.setObjectsPerPage(20);
        photoListWhatsHotAdapter
                .addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
                    public void onLoading() {

                    }

                    public void onLoaded(List<ParseObject> objects, Exception e) {
                        // Stops the refresh spinner after any load, whether it succeeded or
                        // failed, including a second call when cached and network results arrive
                        // separately.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });

        setListAdapter(photoListWhatsHotAdapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Open the detail screen for the clicked photo
                ParseObject photoObj = photoListWhatsHotAdapter.getItem(position);
                // The photo's id and its user's id go to the detail screen; the user pointer is
                // available because the query includes it.
                Intent intent = new Intent(photoListWhatsHotAdapter.getContext(), PhotoDetailActivity.class);
                intent.putExtra("objectId", photoObj.getObjectId());
                intent.putExtra("user", photoObj.getParseObject("user").getObjectId());
                startActivityForResult(intent, REQUEST_PHOTO_DETAIL);
            }
        });

        //last item seen in the list view
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only records positions; the paging decision waits for the scroll state to
                // change.
                currentFirstVisibleItem = firstVisibleItem;
                currentVisibleItemCount = visibleItemCount;
                currentTotalItemCount = totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                isScrollCompleted(view, scrollState);
            }

            private void isScrollCompleted(AbsListView view, int scrollState) {

                // Pull-to-refresh is enabled only when the first row is fully at the top, so a
                // downward swipe elsewhere scrolls the list instead of refreshing.
                swipeRefreshLayout.setEnabled(currentFirstVisibleItem == 0 && view.getChildAt(0).getTop() == 0);

                // Example: first 15, visible 5, total 20 at idle gives 15 + 5 = 20, so the list is
                // at its end; if oldLastItem is not 20, the next page loads and oldLastItem
                // becomes 20.
                if (currentFirstVisibleItem + currentVisibleItemCount == currentTotalItemCount && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Stopping again at that same end does nothing, while a longer list ending at
                    // a new position, say 40, loads once more.
                    if (oldLastItem != currentFirstVisibleItem + currentVisibleItemCount) {
                        photoListWhatsHotAdapter.loadNextPage();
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
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Only a RESULT_OK from the detail screen reloads the list from the first
                        // page; the paging marker is reset to match.
                        oldLastItem = 0;
                        ((ParseQueryAdapter<?>) getListAdapter()).loadObjects();
                        break;
                    // Any other result leaves the list as it was.
                    default:
                        break;
                }
                break;
        }
    }
}
