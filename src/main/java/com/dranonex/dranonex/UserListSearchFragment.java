/*
 * Shows user search results. It logs a search event to Flurry and Answers with the current user's
 * id and the ids of their profession, specialty and country, then attaches the search adapter, 20
 * users per page. Tapping a row opens UserDetailActivity for that user. The onScroll callback
 * stores the latest scroll position in the fields, and the scroll-state callback reads them to
 * load the next page once the list stops at its end. oldLastItem remembers the end position of the
 * last load, so stopping at the same spot again asks for no extra page.
 */
package com.dranonex.dranonex;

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

public class UserListSearchFragment extends ListFragment {

    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int currentTotalItemCount;
    private int oldLastItem;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        //Seteo en que ventana estoy y qué acción voy a realizar en Flurry
        Map<String, String> articleParams = new HashMap<>();

        articleParams.put("user", ParseUser.getCurrentUser().getObjectId());
        // The current user must have profession, specialty and country pointers set, because their
        // ids are read here and again for the Answers event.
        articleParams.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        articleParams.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        articleParams.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());

        //Logueo el evento en Flurry
        FlurryAgent.logEvent("The user wants to search by user", articleParams);

        //Logueo el evento en Crashlytics
        Answers.getInstance().logCustom(new CustomEvent("The user wants to search by user")
                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));

        // The fragment arguments must hold "searchText", which the adapter's query reads.
        final UserListSearchAdapter adapter = new UserListSearchAdapter(getActivity(), getArguments());
        adapter.setObjectsPerPage(20);
        setListAdapter(adapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {

                ParseObject userObject = adapter.getItem(position);

                Intent userDetail = new Intent(adapter.getContext(), UserDetailActivity.class);
                // Only the id is passed to the detail screen.
                userDetail.putExtra("objectId", userObject.getObjectId());
                startActivity(userDetail);
            }
        });

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Keeps the latest position so the scroll-state callback, which gets no counts,
                // can tell whether the list is at its end.
                currentFirstVisibleItem = firstVisibleItem;
                currentVisibleItemCount = visibleItemCount;
                currentTotalItemCount = totalItemCount;
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {

                isScrollCompleted(scrollState);
            }

            private void isScrollCompleted(int scrollState) {

                // With the first visible row at 15, 5 rows visible and 20 in total, 15 + 5 equals
                // 20, so the list is at its end.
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
}
