package com.solrelio.deamon;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stand-in's rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Rule
	public final Host.NewProcess process = new Host.NewProcess();

	@Test
	public void nearestVenuesFirstAndOneLikePerUser() throws Exception {
		JSONArray venues = Host.call("getVenuesByLocation&longitude=-87.6553&latitude=41.9484").getJSONArray("result");
		assertEquals("Wrigley Field", venues.getJSONObject(0).getString("name"));
		assertEquals("United Center", venues.getJSONObject(1).getString("name"));
		assertEquals("Soldier Field", venues.getJSONObject(2).getString("name"));

		String poster = Host.logIn(app, "p" + System.nanoTime() + "@test.com");
		String fan = Host.logIn(app, "f" + System.nanoTime() + "@test.com");
		String feed = Host.post("addPhoto", "lid=9&userID=" + poster + "&imageName=l" + System.nanoTime() + ".jpg").getString("feedID");
		for (String user : new String[] { fan, fan, poster }) {
			Host.post("likePhoto", "feedID=" + feed + "&userID=" + user);
		}
		JSONObject likes = Host.call("getVenuePhotos&locationID=9&userID=" + fan).getJSONArray("result").getJSONObject(0).getJSONObject("likes");
		assertEquals("2", likes.getString("totalLikes"));
		assertEquals("1", likes.getString("userLiked"));
	}

	@Test
	public void takenEmailAndWrongPasswordAreRefused() throws Exception {
		String email = "t" + System.nanoTime() + "@test.com";
		Host.logIn(app, email);
		String wrong = ClassSolreLioAccount.Encrypt.get_SHA_1_SecurePassword("password2");
		assertEquals("0", Host.call("createUser&firstName=A&lastName=B&email=" + email.toUpperCase() + "&password=" + wrong).getString("result"));
		assertEquals("0", Host.call("userLogin&email=" + email + "&password=" + wrong).getString("loginPassed"));
	}
}
