/*
 * Calls the backend directly through the Parse SDK, with no activity, to check what it does on its
 * own. It covers the fields filled at sign-up, the country looked up from a two- or three-letter
 * code, the verification mail link, and what saving a photo adds. It also covers how saving and
 * deleting Activity objects moves counters, and the cloud functions. Each sign-up through newUser
 * makes that user the SDK's current user, so later photos and activities belong to whoever signed
 * up or logged in last. counters reads fresh copies from the server because the local objects do
 * not see server-side changes.
 */
package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The server stand-in, through the app's own client (the Parse SDK): defaults, mail, counters, cloud functions. */
public class ServerStandInTest extends AppTestBase {

	@Test
	public void signUpGetsTheDefaultsAndTheCountryOfItsCode() throws Exception {
		ParseUser user = newUser(unique("Srv"), "alpha2Code", "ES");
		assertEquals("", user.getString("fullName"));
		assertEquals("", user.getString("biography"));
		assertEquals("", user.getString("company"));
		assertEquals("", user.getString("website"));
		assertTrue(user.getBoolean("isActive"));
		assertFalse(user.getBoolean("isVerified"));
		// The three counters are checked as one sum, which is zero when each is zero.
		assertEquals(0, user.getInt("totalPhotos") + user.getInt("totalFollowing") + user.getInt("totalFollowers"));
		assertNotNull(user.getDate("acceptedTermsAt"));
		assertTrue(user.has("emailNotifications") && user.has("isSubscribed"));
		assertNotNull(user.getParseObject("preferredLanguage"));
		assertNotNull(user.getString("translationLanguage"));
		assertEquals("countryES1", user.getParseObject("country").getObjectId());
		// The username was built from Srv with a capital, so this checks that keywords hold it
		// lowercased.
		assertTrue(user.getString("keywords").contains(user.getUsername().toLowerCase()));
		// A three-letter code resolves too: PRT gives countryPT1.
		assertEquals("countryPT1", newUser(unique("srv"), "alpha3Code", "PRT").getParseObject("country").getObjectId());
	}

	@Test
	public void verificationMailLinkVerifiesTheUser() throws Exception {
		ParseUser user = newUser(unique("srvmail"), "alpha2Code", "US");
		assertFalse(user.getBoolean("emailVerified"));
		followMailLink(user.getEmail());
		// fetch reloads the flag set by following the link.
		user.fetch();
		assertTrue(user.getBoolean("emailVerified"));
	}

	@Test
	public void photoGetsOwnerCountersAndTagsAndActivitiesMoveCountersBothWays() throws Exception {
		String tag = "#" + unique("tag");
		// owner becomes the current user, so the photo saved next belongs to it.
		ParseUser owner = newUser(unique("srvown"), "alpha2Code", "US");
		// The caption holds the tag twice, once in capitals, plus #ECG followed by a comma.
		ParseObject photo = newPhoto("Rounds " + tag.toUpperCase() + " and #ECG, " + tag + " again");
		photo.fetch();
		assertEquals(owner.getObjectId(), photo.getParseObject("user").getObjectId());
		assertTrue(photo.getBoolean("isActive"));
		assertFalse(photo.getBoolean("isAd"));
		assertNotNull(photo.getParseFile("thumbnail"));
		// Tags come back lowercased and without the comma, with the repeated tag once, in order of
		// first appearance; the match needs the tag to be lowercase already.
		assertEquals(Arrays.asList(tag, "#ecg"), photo.getList("tags"));
		assertEquals(1, ParseQuery.getQuery("TagIndex").whereEqualTo("tag", tag).count());
		// The order is totalLikes, totalComments, popularity, totalPhotos: a new photo has no
		// likes or comments, and its owner has one photo.
		assertEquals(Arrays.asList(0, 0, 0, 1), counters(photo, owner.getObjectId()));

		// fan is now the current user, so the activities below go from fan to owner.
		ParseUser fan = newUser(unique("srvfan"), "alpha2Code", "US");
		List<ParseObject> activities = Arrays.asList(activity("like", owner, photo), activity("comment", owner, photo), activity("follow", owner, null));
		ParseObject.saveAll(activities);
		// One like and one comment give 1 and 1 with popularity 2; the follow has no photo and
		// only moves the follower counts.
		assertEquals(Arrays.asList(1, 1, 2, 1), counters(photo, owner.getObjectId()));
		assertEquals(1, ParseUser.getQuery().get(owner.getObjectId()).getInt("totalFollowers"));
		assertEquals(1, ParseUser.getQuery().get(fan.getObjectId()).getInt("totalFollowing"));
		// Deleting the activities brings every counter back down.
		ParseObject.deleteAll(activities);
		assertEquals(Arrays.asList(0, 0, 0, 1), counters(photo, owner.getObjectId()));
		assertEquals(0, ParseUser.getQuery().get(owner.getObjectId()).getInt("totalFollowers"));
		assertEquals(0, ParseUser.getQuery().get(fan.getObjectId()).getInt("totalFollowing"));

		// Logs back in as the owner, since fan is still current, before deleting the photo.
		ParseUser.logIn(owner.getUsername(), "pw-" + owner.getUsername());
		photo.delete();
		assertEquals(0, ParseUser.getQuery().get(owner.getObjectId()).getInt("totalPhotos"));
	}

	@Test
	public void cloudFunctionsAnswerFromTheirData() throws Exception {
		ParseUser user = newUser(unique("srvfn"), "alpha2Code", "US");
		user.put("translationLanguage", "pt");
		user.save();
		// The caption is English, and the current user asked for Portuguese.
		Map<String, String> photo = Collections.singletonMap("objectId", newPhoto("The patient has a fever and a broken arm").getObjectId());
		// English to Portuguese goes through Spanish.
		assertEquals("O paciente tem uma febre e um braço rompido", ParseCloud.callFunction("Translator.translate", photo));
		// From the author's preferred language (Spanish here): the same language gives the caption unchanged.
		user.put("preferredLanguage", ParseObject.createWithoutData("Language", "language02"));
		user.put("translationLanguage", "es");
		user.save();
		assertEquals("The patient has a fever and a broken arm", ParseCloud.callFunction("Translator.translate", photo));
		Map<String, String> langs = ParseCloud.callFunction("Translator.getLangs", new HashMap<String, Object>());
		assertTrue(langs.containsKey("en") && langs.containsKey("es"));
		// getLang returns the same entry that getLangs holds under that key.
		assertEquals(langs.get("pt"), ParseCloud.callFunction("Translator.getLang", Collections.singletonMap("keyLang", "pt")));
		// The case number goes in as an integer; the page at the returned URL names the case.
		String url = ParseCloud.callFunction("ReelDx.getUrl", Collections.singletonMap("case", 102));
		assertTrue(read(new URL(url).openStream()).contains("Case 102"));
		ParseCloud.callFunction("verifyProfile", new HashMap<String, Object>());
		// The mail sent to verify-profile names the current user after an @.
		assertTrue(mailTo("verify-profile").contains("@" + user.getUsername()));
		assertNotNull(ParseConfig.get().getDate("newTermsAt"));
	}

	/** A sign-up as RegisterActivity sends it, read back from the server. */
	private static ParseUser newUser(String name, String codeKey, String code) throws Exception {
		ParseUser user = new ParseUser();
		user.setUsername(name);
		user.setPassword("pw-" + name);
		// The e-mail is lowercased even when the name has capitals.
		user.setEmail(name.toLowerCase() + "@example.com");
		// codeKey lets a caller send either alpha2Code or alpha3Code.
		user.put(codeKey, code);
		user.signUp();
		// fetch pulls in the fields the server set during sign-up, which the local object would
		// otherwise lack.
		user.fetch();
		return user;
	}

	private static ParseObject newPhoto(String caption) throws Exception {
		ParseFile image = new ParseFile("photo.jpg", new byte[] {1, 2, 3}, "image/jpeg");
		// The file is saved on its own before the photo that points to it; its three bytes are
		// labelled image/jpeg.
		image.save();
		ParseObject photo = new ParseObject("Photo");
		photo.put("image", image);
		photo.put("caption", caption);
		photo.save();
		return photo;
	}

	private static ParseObject activity(String type, ParseUser toUser, ParseObject photo) {
		ParseObject activity = new ParseObject("Activity");
		activity.put("type", type);
		// fromUser is whoever is current when the activity is built, so the login order decides
		// the sender.
		activity.put("fromUser", ParseUser.getCurrentUser());
		activity.put("toUser", toUser);
		// Follow activities are built without a photo.
		if (photo != null) {
			activity.put("photo", photo);
		}
		return activity;
	}

	/** totalLikes, totalComments, popularity of the photo and totalPhotos of its owner. */
	private static List<Integer> counters(ParseObject photo, String ownerId) throws Exception {
		// Fresh queries, because the passed photo and owner objects are not updated by server-side
		// counting.
		ParseObject p = ParseQuery.getQuery("Photo").get(photo.getObjectId());
		return Arrays.asList(p.getInt("totalLikes"), p.getInt("totalComments"), p.getInt("popularity"),
				ParseUser.getQuery().get(ownerId).getInt("totalPhotos"));
	}
}
