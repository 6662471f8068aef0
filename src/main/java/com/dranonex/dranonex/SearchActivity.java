/*
 * Hosts a two-tab search screen where one text field drives either a user list fragment or a tag
 * list fragment. onCreate builds the tabs and then attaches a tab-change listener and a text
 * watcher. Both apply the same rule: once the trimmed query reaches three characters, a new search
 * fragment, given the query under the "searchText" argument, replaces the contents of the current
 * tab's container. Shorter queries clear that container, and switching tabs also removes the other
 * tab's fragment. onStart reports each start to Flurry and Answers with the current Parse user's
 * id and its profession, specialty and country ids.
 */
package com.dranonex.dranonex;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TabHost;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Map;

public class SearchActivity extends MyActivity {

    /**
     * These indices match the order in which onCreate adds the tabs: Users first at index 0, Tags
     * second at index 1. The text watcher compares getCurrentTab() against them.
     */
    static final int TAB_USERS = 0;
    static final int TAB_TAGS = 1;
    /**
     * The constant names must equal the tab spec ids "Users" and "Tags" exactly, because the tab
     * listener maps ids through Tab.valueOf, which throws IllegalArgumentException for any other
     * string.
     */
    private enum Tab {Users, Tags}

    private TabHost searchTabHost;
    private EditText searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        //Setup tabs for both Users and Tags lists
        searchTabHost = (TabHost)findViewById(R.id.tabHost);
        // setup() must run before addTab when the TabHost is found with findViewById rather than
        // being hosted by a TabActivity.
        searchTabHost.setup();

        TabHost.TabSpec usersSearchTab = searchTabHost.newTabSpec("Users");
        usersSearchTab.setIndicator(getString(R.string.ARL3MH9Z9));
        // Each tab shows a container view from the layout, and the fragment transactions below use
        // the same container ids as their targets.
        usersSearchTab.setContent(R.id.users_container);
        searchTabHost.addTab(usersSearchTab);

        TabHost.TabSpec tagsSearchTab = searchTabHost.newTabSpec("Tags");
        tagsSearchTab.setIndicator(getString(R.string.AKSSCFBN1));
        tagsSearchTab.setContent(R.id.tags_container);
        searchTabHost.addTab(tagsSearchTab);

        // The tab is selected before the listener is registered, so this first selection triggers
        // no fragment transaction.
        searchTabHost.setCurrentTab(TAB_USERS);

        searchTabHost.setOnTabChangedListener(
                new TabHost.OnTabChangeListener() {

                    @Override
                    public void onTabChanged(String tabId) {

                        // The tabId received here is the string passed to newTabSpec for that tab.
                        switch (Tab.valueOf(tabId)) {

                            case Users:
                                /* If Tags search fragment is shown at this point, then we
                                 * simply remove it*/
                                if (getFragmentManager().findFragmentById(R.id.tags_container) != null) {
                                    getFragmentManager().beginTransaction()
                                            .remove(getFragmentManager().findFragmentById(R.id.tags_container))
                                            .commit();
                                }

                                /* If the user type at least 3 characters in the search field, then show
                                 * a UserListSearchFragment with the matching users in the
                                 * users_container*/
                                if (searchText.getText().toString().trim().length() >= 3) {
                                    // The query is trimmed before both the length check and the
                                    // argument, so "  ab " counts as two characters and shows
                                    // nothing, while " abc " passes "abc".
                                    Bundle b = new Bundle();
                                    b.putString("searchText", searchText.getText().toString().trim());
                                    UserListSearchFragment userListSearchFragment = new UserListSearchFragment();
                                    userListSearchFragment.setArguments(b);
                                    // replace swaps out any earlier user fragment, so each return
                                    // to this tab reruns the search with a new fragment instance.
                                    getFragmentManager().beginTransaction()
                                            .replace(R.id.users_container, userListSearchFragment).commit();

                                }

                                break;

                            case Tags:
                                /* If Users search fragment is shown at this point, then we
                                 * simply remove it*/
                                if (getFragmentManager().findFragmentById(R.id.users_container) != null) {
                                    getFragmentManager().beginTransaction()
                                            .remove(getFragmentManager().findFragmentById(R.id.users_container))
                                            .commit();
                                }

                                /* If the user type at least 3 characters in the search field, then show
                                 * a TagListSearchFragment with the matching tags in the
                                 * tags_container*/
                                if (searchText.getText().toString().trim().length() >= 3) {
                                    // This mirrors the Users branch, using the tag container and
                                    // TagListSearchFragment.
                                    Bundle b = new Bundle();
                                    b.putString("searchText", searchText.getText().toString().trim());
                                    TagListSearchFragment tagListSearchFragment = new TagListSearchFragment();
                                    tagListSearchFragment.setArguments(b);
                                    getFragmentManager().beginTransaction()
                                            .replace(R.id.tags_container, tagListSearchFragment).commit();
                                }
                                break;
                        }
                    }
                }
        );

        // searchText is assigned after the tab listener is attached, because that listener reads
        // the field only when it fires, not when it is registered.
        searchText = (EditText)findViewById(R.id.search_text);
        searchText.addTextChangedListener(
                new TextWatcher() {
                    // Only afterTextChanged does any work; the other two callbacks are required by
                    // the TextWatcher interface and are left empty.
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Only the visible tab is updated; the other tab's container is rebuilt
                        // from the current text when the user switches to it, through the tab
                        // listener.
                        switch (searchTabHost.getCurrentTab()) {
                            case TAB_USERS:
                                /* If the user type at least 3 characters in the search field, then show
                                 * a UserListSearchFragment with the matching users in the
                                 * users_container*/

                                if (searchText.getText().toString().trim().length() >= 3) {

                                    // Every edit that leaves at least three trimmed characters
                                    // creates a new fragment, so typing "abcd" builds one fragment
                                    // at "abc" and replaces it at "abcd".
                                    Bundle b = new Bundle();
                                    b.putString("searchText", searchText.getText().toString().trim());
                                    UserListSearchFragment userListSearchFragment = new UserListSearchFragment();
                                    userListSearchFragment.setArguments(b);
                                    getFragmentManager().beginTransaction()
                                            .replace(R.id.users_container, userListSearchFragment).commit();

                                } else if ((searchText.getText().toString().trim().length() < 3) &&
                                        (getFragmentManager().findFragmentById(R.id.users_container) != null)){
                                    getFragmentManager().beginTransaction()
                                            .remove(getFragmentManager().findFragmentById(R.id.users_container)).commit();
                                }

                                break;

                            case TAB_TAGS:
                                /* If the user type at least 3 characters in the search field, then show
                                 * a TagListSearchFragment with the matching tags in the
                                 * tags_container*/
                                if (searchText.getText().toString().trim().length() >= 3) {

                                    // The same rule as the Users case, applied to the tag
                                    // container.
                                    Bundle b = new Bundle();
                                    b.putString("searchText", searchText.getText().toString().trim());
                                    TagListSearchFragment tagListSearchFragment = new TagListSearchFragment();
                                    tagListSearchFragment.setArguments(b);
                                    getFragmentManager().beginTransaction()
                                            .replace(R.id.tags_container, tagListSearchFragment).commit();

                                } else if ((searchText.getText().toString().trim().length() < 3) &&
                                        (getFragmentManager().findFragmentById(R.id.tags_container) != null)){
                                    getFragmentManager().beginTransaction()
                                            .remove(getFragmentManager().findFragmentById(R.id.tags_container)).commit();
                                }

                                break;
                        }
                    }
                }
        );
    }

    /**
     * Back always ends this screen, because finish() is called explicitly after the default
     * handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Both analytics calls carry the same four attributes read from the logged-in Parse user.
        // This requires a current user whose profession, specialty and country objects are set,
        // since getObjectId() is called directly on each returned object.
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("user", ParseUser.getCurrentUser().getObjectId());
        dimensions.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        dimensions.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        dimensions.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
        // The event is logged on every onStart, so coming back to this screen from another
        // activity logs it again.
        FlurryAgent.logEvent("The user has activated the search box", dimensions);
        Answers.getInstance().logCustom(new CustomEvent("The user has activated the search box")
                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
    }

    /**
     * This adds nothing beyond the superclass onStop.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }
}
