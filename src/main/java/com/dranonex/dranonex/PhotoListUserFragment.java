/*
 * Shows a paged list of one user's photos, handing the fragment's arguments to
 * PhotoListUserAdapter and loading 20 photos per page. The scroll listener keeps the visible range
 * in fields and, once scrolling stops at the bottom, asks the adapter for another page. Tapping a
 * row opens PhotoDetailActivity for a result, and an OK result reloads the list from its first
 * page.
 */
package com.dranonex.dranonex;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;

public class PhotoListUserFragment extends ListFragment {

    /**
     * Request code that onActivityResult checks to pick out the photo detail result.
     */
    static final int REQUEST_PHOTO_DETAIL = 1;

    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int currentTotalItemCount;
    /**
     * Visible end at which the last page load fired; repeated idle events at the same bottom do
     * not load again.
     */
    private int oldLastItem;



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final PhotoListUserAdapter photoListUserAdapter = new PhotoListUserAdapter(getActivity(), getArguments());
        // 20 photos per page, so each bottom-of-list trigger adds up to 20 rows.
        photoListUserAdapter.setObjectsPerPage(20);
        setListAdapter(photoListUserAdapter);


        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView av, View v, int position, long id) {
                ParseObject photo = photoListUserAdapter.getItem(position);

                // Abrir el activity de detalles de la foto

                Intent intent = new Intent(photoListUserAdapter.getContext(), PhotoDetailActivity.class);
                intent.putExtra("objectId", photo.getObjectId());
                // Passes the photo's id and its owner's id, both available without a fetch because
                // the user is included.
                intent.putExtra("user", photo.getParseObject("user").getObjectId());
                // Started through the fragment so the result returns to this fragment's
                // onActivityResult.
                startActivityForResult(intent, REQUEST_PHOTO_DETAIL);
            }
        });

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                isScrollCompleted(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The range is only recorded here; the decision to load is made when the scroll
                // state changes.
                currentFirstVisibleItem = firstVisibleItem;
                currentVisibleItemCount = visibleItemCount;
                currentTotalItemCount = totalItemCount;

            }

            private void isScrollCompleted(int scrollState) {
                // Example: first visible 15 plus 6 visible equals 21 total rows, so the list is at
                // its end; when idle and oldLastItem is not 21, the next page loads and 21 is
                // stored.
                if (currentFirstVisibleItem + currentVisibleItemCount == currentTotalItemCount) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        if(oldLastItem != (currentFirstVisibleItem + currentVisibleItemCount)) {
                            photoListUserAdapter.loadNextPage();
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

        switch( requestCode ) {
            case REQUEST_PHOTO_DETAIL:
                if( resultCode == Activity.RESULT_OK ) {
                    // Zeroing oldLastItem lets the bottom trigger fire again once loadObjects
                    // restarts the list from the first page.
                    oldLastItem = 0;
                    ((ParseQueryAdapter<ParseObject>)getListAdapter()).loadObjects();
                }
                break;
        }
    }

}
