/*
 * Hosts the main screen: a navigation drawer whose six entries swap list fragments in a single
 * container, plus a bar of three filter buttons that is shown only on the Explore page. Each
 * filter button logs an event to Flurry and Answers with the current user's ids, then opens a
 * picker for a result. onActivityResult stores the picked id and label and rebuilds the Explore
 * fragment with all three current filter ids. lastPosition records the page shown, so the drawer
 * header can open the user's profile without losing that page. A launch from a push notification
 * is routed by its type extra to a photo or user detail screen.
 */
package com.dranonex.dranonex;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends MyActivity {

    /**
     * Push notification kinds. Constant names must match the "type" extra exactly, because
     * onCreate resolves that extra with valueOf, which is case-sensitive.
     */
    private enum Type {

        comment, follow, like, notification, photo, profile

    }

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. They must
     * stay distinct so each result reaches the right branch.
     */
    static final int REQUEST_PHOTO_UPLOAD = 1;
    static final int REQUEST_SELECT_SPECIALTY = 2;
    static final int REQUEST_SELECT_SYSTEM = 3;
    static final int REQUEST_SELECT_REGION = 4;

    /**
     * Starting filter ids sent to the Explore fragment as arguments. Each is replaced only when
     * its picker returns RESULT_OK with a new objectId.
     */
    private String specialtyObjectId = "kouFmp1kDo";
    private String systemObjectId = "yhZdBYS7sG";
    private String regionObjectId = "dooODmvDMP";

    /**
     * Made visible only when Explore becomes the page, and hidden by every other page switch.
     */
    private View controlBar;
    private Button specialtyButton;
    private Button systemButton;
    private Button regionButton;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * ListView position of the page now shown, where the header counts as position 0. It is used
     * to tell whether a drawer click changed the page, and to put the check back after a header
     * click.
     */
    private int lastPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        controlBar = findViewById(R.id.control_bar);

        specialtyButton = (Button) findViewById(R.id.specialty_button);
        // Sends one event to two analytics services (a Map for Flurry and a CustomEvent for
        // Answers) with the same four attributes. It then starts the specialty picker, whose
        // result comes back under REQUEST_SELECT_SPECIALTY.
        specialtyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Map<String, String> eventMap = new HashMap<String, String>();
                // Expects the current user to have profession, specialty and country pointers set,
                // since each is dereferenced for its objectId before the picker opens.
                eventMap.put("user", ParseUser.getCurrentUser().getObjectId());
                eventMap.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                eventMap.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                eventMap.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                FlurryAgent.logEvent("The user has activated the Specialties filter in Explore", eventMap);

                CustomEvent customEvent = new CustomEvent("The user has activated the Specialties filter in Explore");
                customEvent.putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId());
                customEvent.putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                customEvent.putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                customEvent.putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                Answers.getInstance().logCustom(customEvent);

                Intent intent = new Intent(MainActivity.this, SpecialtyActivity.class);
                intent.putExtra("isDummy", true);
                startActivityForResult(intent, REQUEST_SELECT_SPECIALTY);
            }
        });

        systemButton = (Button) findViewById(R.id.system_button);
        // Same flow as the specialty button, but it targets the system picker and also applies a
        // custom slide transition.
        systemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Map<String, String> eventMap = new HashMap<String, String>();
                eventMap.put("user", ParseUser.getCurrentUser().getObjectId());
                eventMap.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                eventMap.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                eventMap.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                FlurryAgent.logEvent("The user has activated the Systems filter in Explore", eventMap);

                CustomEvent customEvent = new CustomEvent("The user has activated the Systems filter in Explore");
                customEvent.putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId());
                customEvent.putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                customEvent.putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                customEvent.putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                Answers.getInstance().logCustom(customEvent);

                Intent intent = new Intent(MainActivity.this, SystemActivity.class);
                intent.putExtra("isDummy", true);
                startActivityForResult(intent, REQUEST_SELECT_SYSTEM);
                // The transition must be set right after starting the activity, or it won't apply
                // to this launch.
                overridePendingTransition(R.anim.transition_go_in, R.anim.transition_go_out);
            }
        });

        regionButton = (Button) findViewById(R.id.region_button);
        // Same flow again for the region picker, with results matched under REQUEST_SELECT_REGION.
        regionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Map<String, String> eventMap = new HashMap<String, String>();
                eventMap.put("user", ParseUser.getCurrentUser().getObjectId());
                eventMap.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                eventMap.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                eventMap.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                FlurryAgent.logEvent("The user has activated the Regions filter in Explore", eventMap);

                CustomEvent customEvent = new CustomEvent("The user has activated the Regions filter in Explore");
                customEvent.putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId());
                customEvent.putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                customEvent.putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                customEvent.putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                Answers.getInstance().logCustom(customEvent);

                Intent intent = new Intent(MainActivity.this, RegionActivity.class);
                intent.putExtra("isDummy", true);
                startActivityForResult(intent, REQUEST_SELECT_REGION);
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The shadow sits on the start edge, the side the drawer opens from.
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // Entry order fixes the click positions: because the header takes position 0, entry i
        // lands at list position i+1. So the first entry is case 1 (PhotoListHomeFragment) and the
        // fourth is case 4 (Explore).
        ObjectDrawerItem drawerItems[] = {
                new ObjectDrawerItem(R.drawable.ic_menu_home_selector, getString(R.string.AGQ46ZUS3)),
                new ObjectDrawerItem(R.drawable.ic_menu_favorites_selector, getString(R.string.A68FWNZ31)),
                new ObjectDrawerItem(R.drawable.ic_menu_whatshot_selector, getString(R.string.ATCP0TJGO)),
                new ObjectDrawerItem(R.drawable.ic_menu_explore_selector, getString(R.string.AKSPEKCFK)),
                new ObjectDrawerItem(R.drawable.ic_menu_video_selector, getString(R.string.A8POVGIL9)),
                new ObjectDrawerItem(R.drawable.ic_menu_notifications_selector, getString(R.string.AXDGFYRI1))};

        drawerList = (ListView) findViewById(R.id.left_drawer);

        DrawerHeaderAdapter drawerHeaderAdapter = new DrawerHeaderAdapter(MainActivity.this);
        // The header is added before setAdapter, which older Android versions require for
        // addHeaderView.
        drawerList.addHeaderView(drawerHeaderAdapter.getView());

        DrawerItemAdapter drawerItemAdapter = new DrawerItemAdapter(MainActivity.this, R.layout.drawer_list, drawerItems);
        drawerList.setAdapter(drawerItemAdapter);

        // Position 1 is the first real entry, matching the Home fragment added later in onCreate.
        // lastPosition reads the check back, so it starts at 1 when the list's choice mode keeps
        // checks.
        drawerList.setItemChecked(1, true);
        drawerList.setSelection(1);

        lastPosition = drawerList.getCheckedItemPosition();

        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {

                // The drawer closes on every click, header included, before the click is acted on.
                drawerLayout.closeDrawer(drawerList);

                switch (position) {
                    // Header click: the check is put back on the page still showing, then the
                    // current user's own profile opens. lastPosition stays as it was (see the
                    // position test at the end of this handler).
                    case 0:
                        drawerList.setItemChecked(lastPosition, true);
                        drawerList.setSelection(lastPosition);
                        Intent intent = new Intent(MainActivity.this, UserDetailActivity.class);
                        intent.putExtra("objectId", ParseUser.getCurrentUser().getObjectId());
                        startActivity(intent);
                        break;
                    case 1:
                        // By now the list has already checked the clicked position. If
                        // lastPosition is still checked, the user tapped the page already shown,
                        // so nothing is rebuilt. For example, with lastPosition 1, a tap on 3
                        // unchecks 1, so WhatsHot replaces the container and the title changes.
                        if (!drawerList.isItemChecked(lastPosition)) {
                            controlBar.setVisibility(View.GONE);
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.container, new PhotoListHomeFragment())
                                    .commit();
                            setTitle(R.string.AGQ46ZUS3);
                        }
                        break;
                    case 2:
                        if (!drawerList.isItemChecked(lastPosition)) {
                            controlBar.setVisibility(View.GONE);
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.container, new PhotoListFavoritesFragment())
                                    .commit();
                            setTitle(R.string.A68FWNZ31);
                        }
                        break;
                    case 3:
                        if (!drawerList.isItemChecked(lastPosition)) {
                            controlBar.setVisibility(View.GONE);
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.container, new PhotoListWhatsHotFragment())
                                    .commit();
                            setTitle(R.string.ATCP0TJGO);
                        }
                        break;
                    case 4:
                        if (!drawerList.isItemChecked(lastPosition)) {
                            // Explore is the only page that shows the control bar and the only one
                            // given arguments. Passing all three current ids means coming back to
                            // Explore keeps filters picked earlier.
                            controlBar.setVisibility(View.VISIBLE);

                            Bundle args = new Bundle();
                            args.putString("specialtyObjectId", specialtyObjectId);
                            args.putString("regionObjectId", regionObjectId);
                            args.putString("systemObjectId", systemObjectId);

                            PhotoListExploreFragment fragment = new PhotoListExploreFragment();
                            fragment.setArguments(args);

                            getFragmentManager().beginTransaction()
                                    .replace(R.id.container, fragment)
                                    .commit();
                            setTitle(R.string.AKSPEKCFK);
                        }
                        break;
                    case 5:
                        if (!drawerList.isItemChecked(lastPosition)) {
                            controlBar.setVisibility(View.GONE);
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.container, new VideoListFragment())
                                    .commit();
                            setTitle(R.string.A8POVGIL9);
                        }
                        break;
                    case 6:
                        if (!drawerList.isItemChecked(lastPosition)) {
                            controlBar.setVisibility(View.GONE);
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.container, new NotificationsListFragment())
                                    .commit();
                            setTitle(R.string.AXDGFYRI1);
                        }
                        break;
                }

                // Header clicks (position 0) leave lastPosition on the current page. Any other
                // click records the newly checked position; for example, it becomes 4 after
                // opening Explore.
                if (position > 0) lastPosition = drawerList.getCheckedItemPosition();
            }
        });

        // Shows the home affordance that the toggle below turns into the drawer button.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The two string resources are the toggle's accessibility descriptions for the open and
        // close actions.
        drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout,
                R.string.A77DVE65J,
                R.string.ADQPN42TH) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Restores the page title set by the last page switch. invalidateOptionsMenu
                // reruns onPrepareOptionsMenu, which makes the menu items visible again.
                getActionBar().setTitle(getTitle());
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // While the drawer is open, the bar shows the app name, and the same menu refresh
                // hides every item.
                getActionBar().setTitle(R.string.app_name);
                invalidateOptionsMenu();
            }
        };
        // Registers the toggle so it receives the drawer's open, close and slide callbacks.
        drawerLayout.setDrawerListener(drawerToggle);

        // add rather than replace: the container starts empty, and later page switches replace
        // this fragment. A restored screen already has its page back in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PhotoListHomeFragment())
                    .commit();
        }
        setTitle(R.string.AGQ46ZUS3);

        // Push routing runs after the Home page is set up, so the detail screen opens on top of
        // it.
        if (getIntent().getBooleanExtra("isPush", false)) {
            // The flag is cleared on this same Intent, so any later read of it sees false and does
            // not route again.
            getIntent().putExtra("isPush", false);
            // The type extra must exactly match a constant name. Enum.valueOf throws for an
            // unmatched name and for null.
            switch (Type.valueOf(getIntent().getStringExtra("type"))) {
                case comment:
                case like:
                case notification:
                case photo:
                    // All four photo-related kinds open the photo detail screen, passing through
                    // both the objectId and user extras.
                    Intent intent = new Intent(this, PhotoDetailActivity.class);
                    intent.putExtra("objectId", getIntent().getStringExtra("objectId"));
                    intent.putExtra("user", getIntent().getStringExtra("user"));
                    startActivity(intent);
                    break;
                case follow:
                case profile:
                    // Reuses the intent variable declared in the earlier case, because every case
                    // of a switch shares one block scope.
                    intent = new Intent(this, UserDetailActivity.class);
                    intent.putExtra("objectId", getIntent().getStringExtra("objectId"));
                    startActivity(intent);
                    break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // R.menu.main supplies the photo_camera and search items handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Starts as true, so a click the toggle consumes and the two known items count as handled.
        // Any other item takes the superclass's answer.
        boolean isHandled = true;

        // The toggle goes first: it consumes taps on the home icon to open or close the drawer,
        // and returns false for every other item.
        if (!drawerToggle.onOptionsItemSelected(item)) {

            switch (item.getItemId()) {

                case R.id.photo_camera:
                    Intent cameraIntent = new Intent(MainActivity.this, PhotoUploadActivity.class);
                    // Started for a result so that onActivityResult can confirm a successful
                    // upload with a dialog.
                    startActivityForResult(cameraIntent, REQUEST_PHOTO_UPLOAD);
                    break;
                case R.id.search:
                    Intent searchIntent = new Intent(MainActivity.this, SearchActivity.class);
                    startActivity(searchIntent);
                    break;
                default:
                    isHandled = super.onOptionsItemSelected(item);
                    break;
            }
        }

        return isHandled;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Called after creation has finished, so the drawer indicator matches any drawer state
        // restored by then.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every item is hidden while the drawer is open and shown when it is closed. This runs
        // again after each invalidateOptionsMenu call from the toggle.
        for (int i = 0; i < menu.size(); i++) {

            MenuItem item = menu.getItem(i);
            item.setVisible(!drawerLayout.isDrawerOpen(drawerList));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Left empty, so Back does nothing here and never finishes this activity.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_PHOTO_UPLOAD:
                // The confirmation dialog shows only for RESULT_OK; a cancelled or failed upload
                // shows nothing.
                if (resultCode == RESULT_OK) {
                    new AlertDialog.Builder(this)
                            .setIcon(R.drawable.ic_done)
                            .setTitle(R.string.AWDLPKUVZ)
                            .setMessage(R.string.AGZN4BH5D)
                            .show();
                }
                break;
            case REQUEST_SELECT_SPECIALTY:
                // The picker must return "displayNameShort" and "objectId" extras. The label goes
                // on the button, the id replaces the specialty filter, and a fresh Explore
                // fragment is built with all three ids. For example, a new specialty is paired
                // with the unchanged starting system and region ids.
                if (resultCode == RESULT_OK) {
                    specialtyButton.setText(data.getStringExtra("displayNameShort"));
                    specialtyObjectId = data.getStringExtra("objectId");

                    Bundle args = new Bundle();
                    args.putString("specialtyObjectId", specialtyObjectId);
                    args.putString("regionObjectId", regionObjectId);
                    args.putString("systemObjectId", systemObjectId);

                    PhotoListExploreFragment fragment = new PhotoListExploreFragment();
                    fragment.setArguments(args);

                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, fragment)
                            .commit();
                    // The title is set back to Explore, since the container now holds the rebuilt
                    // Explore fragment.
                    setTitle(R.string.AKSPEKCFK);
                } else {

                    // Any result other than RESULT_OK, including backing out of the picker, leaves
                    // the filter and button unchanged and logs a cancel event with the same four
                    // user attributes.
                    Map<String, String> eventMap = new HashMap<String, String>();
                    eventMap.put("user", ParseUser.getCurrentUser().getObjectId());
                    eventMap.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                    eventMap.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                    eventMap.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                    FlurryAgent.logEvent("The user has decided to cancel applying a filter in Explore", eventMap);

                    CustomEvent customEvent = new CustomEvent("The user has decided to cancel applying a filter in Explore");
                    customEvent.putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId());
                    customEvent.putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                    customEvent.putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                    customEvent.putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                    Answers.getInstance().logCustom(customEvent);
                }
                break;
            case REQUEST_SELECT_SYSTEM:
                // Same as the specialty branch, but the label and id go to the system filter while
                // the other two ids are kept.
                if (resultCode == RESULT_OK) {
                    systemButton.setText(data.getStringExtra("displayNameShort"));
                    systemObjectId = data.getStringExtra("objectId");

                    Bundle args = new Bundle();
                    args.putString("specialtyObjectId", specialtyObjectId);
                    args.putString("regionObjectId", regionObjectId);
                    args.putString("systemObjectId", systemObjectId);

                    PhotoListExploreFragment fragment = new PhotoListExploreFragment();
                    fragment.setArguments(args);

                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, fragment)
                            .commit();
                    setTitle(R.string.AKSPEKCFK);
                } else {

                    // Logs the same cancel event name as the other two pickers, so the event
                    // itself does not say which filter was abandoned.
                    Map<String, String> eventMap = new HashMap<String, String>();
                    eventMap.put("user", ParseUser.getCurrentUser().getObjectId());
                    eventMap.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                    eventMap.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                    eventMap.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                    FlurryAgent.logEvent("The user has decided to cancel applying a filter in Explore", eventMap);

                    CustomEvent customEvent = new CustomEvent("The user has decided to cancel applying a filter in Explore");
                    customEvent.putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId());
                    customEvent.putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                    customEvent.putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                    customEvent.putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                    Answers.getInstance().logCustom(customEvent);
                }
                break;
            case REQUEST_SELECT_REGION:
                // Same as the specialty branch, but the label and id go to the region filter while
                // specialty and system are kept.
                if (resultCode == RESULT_OK) {
                    regionButton.setText(data.getStringExtra("displayNameShort"));
                    regionObjectId = data.getStringExtra("objectId");

                    Bundle args = new Bundle();
                    args.putString("specialtyObjectId", specialtyObjectId);
                    args.putString("regionObjectId", regionObjectId);
                    args.putString("systemObjectId", systemObjectId);

                    PhotoListExploreFragment fragment = new PhotoListExploreFragment();
                    fragment.setArguments(args);

                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, fragment)
                            .commit();
                    setTitle(R.string.AKSPEKCFK);
                } else {

                    // Cancelling the region picker keeps the earlier region id and logs the shared
                    // cancel event.
                    Map<String, String> eventMap = new HashMap<String, String>();
                    eventMap.put("user", ParseUser.getCurrentUser().getObjectId());
                    eventMap.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                    eventMap.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                    eventMap.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                    FlurryAgent.logEvent("The user has decided to cancel applying a filter in Explore", eventMap);

                    CustomEvent customEvent = new CustomEvent("The user has decided to cancel applying a filter in Explore");
                    customEvent.putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId());
                    customEvent.putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                    customEvent.putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                    customEvent.putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                    Answers.getInstance().logCustom(customEvent);
                }
                break;
        }
    }


}
