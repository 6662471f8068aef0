/*
 * Opens the Videos list from drawer item 5 of the main screen and taps a known video. It then
 * checks the detail screen's title and username, and that its WebView loads the case page with
 * mixed content never allowed. Finally it opens the same intent again and, after running the main
 * looper, expects exactly two Video Clicks entries in the Answers log, one for each opening.
 */
package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.net.URL;

/**
 * A video from the Videos list: its detail shows the title, the user and the page of its case, which
 * takes no plain-HTTP parts into a secure page. Opened again, the cached video loads its page and
 * counts its click once.
 */
public class VideoDetailActivityTest extends AppTestBase {

	@Test
	public void aVideoOfTheListShowsItsCasePage() throws Exception {
		SearchActivityTest.logInNew("viewer");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		drawer.performItemClick(null, 5, 0);
		ListView videos = SearchActivityTest.listIn(main, R.id.container, VideoListFragment.class);
		videos.performItemClick(null, UserListsTest.waitForRow(videos, v -> v.getObjectId().equals("video00102")), 0);
		Intent next = nextStarted(main);
		assertEquals(VideoDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("video00102", next.getStringExtra("objectId"));

		VideoDetailActivity detail = open(next);
		waitUntil("the video", () -> ((TextView) detail.findViewById(R.id.title)).getText().toString().equals("A rash that will not go away"));
		assertEquals("@demo", ((TextView) detail.findViewById(R.id.username)).getText().toString());
		WebView page = (WebView) detail.findViewById(R.id.caption);
		String url = "http://127.0.0.1:1337/reeldx/case/102";
		waitUntil("the case page", () -> url.equals(shadowOf(page).getLastLoadedUrl()));
		// Reading the URL directly checks that the local server really serves the case page, since
		// the shadow WebView only records the URL.
		read(new URL(url).openStream());
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());

		VideoDetailActivity again = open(next);
		WebView pageAgain = (WebView) again.findViewById(R.id.caption);
		waitUntil("the case page again", () -> url.equals(shadowOf(pageAgain).getLastLoadedUrl()));
		// The pause and the looper run let the second screen's background work post its log entry
		// before the entries are counted.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ShadowLog.getLogsForTag("Answers").stream().filter(l -> l.msg.startsWith("Video Clicks")).count());
	}
}
