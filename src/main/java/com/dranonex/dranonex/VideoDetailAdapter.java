/*
 * Builds the detail screen for one video whose id comes from the bundle. getView inflates the
 * layout and returns it at once; a Video query, with its user included, fills the header,
 * thumbnail and title when it answers. The first answer also asks a cloud function for a caption
 * page URL, loads it in a WebView, injects jQuery and then one more script once the page has
 * loaded, and logs a click event to Flurry and Answers. A tap on the thumbnail area hands an mp4
 * link built from the video's shortLink to whatever app plays video.
 */
package com.dranonex.dranonex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Map;

/**
 * The lint warning about enabling JavaScript is suppressed for the whole class, because the
 * caption WebView runs scripts.
 */
@SuppressLint("SetJavaScriptEnabled")
public class VideoDetailAdapter {

    /**
     * The context is used to inflate the layout, load the fade animation and start activities.
     */
    private Context context;
    /**
     * The bundle supplies the video id under objectId, read by both getView and getObjectId.
     */
    private Bundle bundle;
    // With CACHE_THEN_NETWORK a cached video is answered twice; its page and clicks count once.
    private boolean isPageLoaded;

    public VideoDetailAdapter(Context context, Bundle bundle) {
        this.context = context;
        this.bundle = bundle;
    }

    public View getView() {
        final View view = View.inflate(context, R.layout.video_detail, null);

        // Cache-then-network means the callback below can run twice for one call: once with a
        // cached copy and once with the server's answer.
        final ParseQuery<ParseObject> query = ParseQuery.getQuery("Video");
        query.include("user");
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

        query.getInBackground(bundle.getString("objectId"), new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject object, ParseException e) {
                if (e == null) {
                    // The video must have a user pointer; include("user") in the query brings that
                    // user's fields along, so they can be read here without a fetch.
                    final ParseObject userObject = object.getParseObject("user");

                    final ParseImageView profilePicture = (ParseImageView) view.findViewById(R.id.profile_photo);
                    ParseFile image = userObject.getParseFile("profilePicture");
                    // With no picture file the view is left as it was inflated.
                    if (image != null) {
                        profilePicture.setParseFile(image);
                        profilePicture.loadInBackground(new GetDataCallback() {
                            @Override
                            public void done(byte[] bytes, ParseException e) {

                            }
                        });
                    }

                    TextView username = (TextView) view.findViewById(R.id.username);
                    username.setText("@" + userObject.getString("username"));

                    TextView fullName = (TextView) view.findViewById(R.id.full_name);
                    fullName.setText("".equals(userObject.getString("fullName")) ? "" : userObject.getString("fullName"));

                    final TextView time = (TextView) view.findViewById(R.id.time);
                    // Minute resolution with abbreviated wording means spans under a minute are
                    // never given in seconds; the span is measured against the clock when the
                    // answer arrives.
                    time.setText(DateUtils.getRelativeTimeSpanString(object.getCreatedAt().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));

                    final ParseImageView thumbnail = (ParseImageView) view.findViewById(R.id.thumbnail);
                    thumbnail.setPlaceholder(view.getResources().getDrawable(R.drawable.pl_video));

                    final ParseFile imageFile = object.getParseFile("thumbnail");
                    if (imageFile != null) {
                        thumbnail.setParseFile(imageFile);
                        thumbnail.loadInBackground(new GetDataCallback() {
                            public void done(byte[] data, ParseException e) {
                                // nothing to do
                            }
                        });
                    }

                    ImageButton tapArea = (ImageButton) view.findViewById(R.id.tap_area);
                    tapArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            /** Open the player **/
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vid.ly/" + object.getString("shortLink") + ".mp4"));
                            // setDataAndType replaces the data given to the constructor and adds
                            // the video/mp4 type, so the intent resolves to apps that play mp4
                            // video.
                            intent.setDataAndType(Uri.parse("http://vid.ly/" + object.getString("shortLink") + ".mp4"), "video/mp4");
                            context.startActivity(intent);
                        }
                    });

                    TextView title = (TextView) view.findViewById(R.id.title);
                    title.setText(object.getString("title"));

                    final View progressBar = view.findViewById(R.id.progress_bar);

                    final WebView webView = (WebView) view.findViewById(R.id.caption);

                    final WebSettings webSettings = webView.getSettings();

                    // The WebView uses cached resources when it has them, even expired ones, and
                    // the network otherwise; text is shown at 150 percent.
                    webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setTextZoom(150);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // On Lollipop and later, an HTTPS page here may not load plain-HTTP
                        // resources.
                        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                    }

                    // Everything above runs on each answer, so both the cached and the fresh data
                    // refresh the header; the flag belongs to the adapter, so only the first
                    // answer to reach this point on this instance starts the page load, installs
                    // the client and logs the click.
                    if (isPageLoaded) {
                        return;
                    }
                    isPageLoaded = true;
                    HashMap<String, Object> paramsGetUrl = new HashMap();
                    // The cloud function receives the video's case number and answers with the
                    // caption page URL; on an error nothing is loaded into the WebView.
                    paramsGetUrl.put("case", object.getNumber("case"));
                    ParseCloud.callFunctionInBackground("ReelDx.getUrl", paramsGetUrl, new FunctionCallback<String>() {
                        @Override
                        public void done(String url, ParseException e) {
                            if (e == null) {
                                // The page starts at 100 percent scale.
                                webView.setInitialScale(100);
                                webView.loadUrl(url);
                            }
                        }
                    });

                    webView.setWebViewClient(new WebViewClient() {
                        // Reset at each page start so the follow-up script is injected once per
                        // load rather than once per resource.
                        private boolean pageFinished;

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Returning true for every URL keeps the WebView from navigating away
                            // on its own; only links written as newtab: followed by an absolute
                            // URI leave it, and they open outside the app. substring(7) drops the
                            // seven characters of newtab:, so newtab:X opens X.
                            if (url.startsWith("newtab:")) {
                                if (Uri.parse(url.substring(7)).isAbsolute()) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(7)));
                                    // With the BROWSABLE category and no component or selector the
                                    // intent stays implicit, so only apps that accept links from a
                                    // browser can take it.
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    intent.setComponent(null);
                                    intent.setSelector(null);
                                    context.startActivity(intent);
                                }
                            }
                            return true;
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);

                            pageFinished = false;

                            // The page stays hidden behind the progress bar while it loads.
                            webView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            // Appends a script tag for jQuery to the page head; the later
                            // injection calls $.getScript, so it depends on jQuery being on the
                            // page.
                            view.loadUrl("javascript:(function() { " +
                                    "var parent = document.getElementsByTagName('head').item(0);" +
                                        "var script = document.createElement('script');" +
                                        "script.src = 'https://cdnjs.cloudflare.com/ajax/libs/jquery/2.2.4/jquery.min.js';" +
                                        "script.type = 'text/javascript';" +
                                        "parent.appendChild(script);" +
                                    "})()");
                        }

                        @Override
                        public void onLoadResource(final WebView view, String url) {
                            super.onLoadResource(view, url);

                            // getProgress can reach 100 during resource loading; the flag makes
                            // this block run once per page.
                            if (view.getProgress() == 100 && !pageFinished) {
                                pageFinished = true;
                                view.loadUrl("javascript:(function() { " +
                                        "$.getScript('https://parse.host.example/reeldx.js');})()");

                                // The Handler is created on the thread that runs the client
                                // callbacks, the main thread, so the delayed runnable can touch
                                // the views.
                                Handler handler = new Handler();
                                // The page fades in with the alpha animation 3000 ms after the
                                // script request, and the progress bar is hidden at the same time.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        Animation animation = AnimationUtils.loadAnimation(context, R.anim.alpha);
                                        webView.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        webView.startAnimation(animation);
                                    }
                                }, 3000);
                            }
                        }
                    });


                    /** Flurry Analytics - Video Clicks **/
                    Map<String, String> dimensions = new HashMap<>();
                    // Both analytics calls need a logged-in current user whose profession,
                    // specialty and country pointers are set, because getObjectId is called on
                    // each of them directly.
                    dimensions.put("objectId", object.getObjectId());
                    // getBoolean gives false when isAd is missing, so such videos are logged as
                    // NO.
                    dimensions.put("isAd", object.getBoolean("isAd") ? "YES" : "NO");
                    dimensions.put("user", ParseUser.getCurrentUser().getObjectId());
                    dimensions.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                    dimensions.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                    dimensions.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                    FlurryAgent.logEvent("Video Clicks", dimensions);

                    /** Crashlytics Answers Analytics - Video Clicks **/
                    Answers.getInstance().logCustom(new CustomEvent("Video Clicks")
                            .putCustomAttribute("objectId", object.getObjectId())
                            .putCustomAttribute("isAd", object.getBoolean("isAd") ? "YES" : "NO")
                            .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                            .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                            .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                            .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId())
                    );
                }
            }
        });

        return view;
    }

    /**
     * Returns the id straight from the bundle, so it is available before the query answers.
     */
    public String getObjectId() {
        return bundle.getString("objectId");
    }
}
