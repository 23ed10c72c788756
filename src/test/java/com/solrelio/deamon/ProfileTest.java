/*
 * Fills the host with photos and a like through Host.call, then opens a user's profile from a
 * venue screen's menu and checks the header counts, the award ranking per venue and which grid
 * cells open a photo. A second test checks that an unknown user id ends in a toast and a finished
 * screen. Host.logIn returns the new user's id, and each login switches the current user, so the
 * last account logged in is the profile that opens.
 */
package com.solrelio.deamon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Rule
	public final Host.NewProcess process = new Host.NewProcess();

	private static String addPhoto(String venue, String user) throws Exception {
		// Posts one photo for the given venue and user through the host, with a unique image name,
		// and returns the new feed id.
		return Host.call("addPhoto&lid=" + venue + "&imageName=p" + System.nanoTime() + ".jpg&userID=" + user).getString("feedID");
	}

	@Test
	public void profileFromMenuShowsHeaderAwardsAndPhotos() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// at venues[v], v other fans post two photos each, so the user (one there, two at Fenway) ranks v + 1
		String[] venues = { "1", "5", "7", "8", "10" };
		String[] fans = new String[4];
		for (int i = 0; i < fans.length; i++) {
			fans[i] = Host.logIn(app, "f" + System.nanoTime() + "@test.com");
			// Fan i posts at venues[i + 1] through venues[4], so at venues[v] exactly the fans 0
			// to v - 1 post; for example, at "7" (v = 2) two fans post four photos in all.
			for (int v = i + 1; v < venues.length; v++) {
				addPhoto(venues[v], fans[i]);
				addPhoto(venues[v], fans[i]);
			}
		}
		String user = Host.logIn(app, "p" + System.nanoTime() + "@test.com");
		for (String venue : venues) {
			addPhoto(venue, user);
		}
		// A second photo at "1" gives the user six posts at five venues; this newest one is the
		// only one liked.
		String newest = addPhoto("1", user);
		Host.call("likePhoto&feedID=" + newest + "&userID=" + fans[0]);

		Intent intent = new Intent(app, ActivityEvent.class).putExtra("locationId", "5").putExtra("venueName", "Madison Square Garden");
		ActivityEvent event = Host.show(ActivityEvent.class, intent);
		event.onOptionsItemSelected(shadowOf(event).getOptionsMenu().findItem(R.id.action_profile));
		Intent profile = shadowOf(event).getNextStartedActivity();
		// The profile item opens the profile of the user who logged in last.
		assertEquals(user, profile.getStringExtra("userId"));
		ActivityProfile activity = Host.show(ActivityProfile.class, profile);
		GridView grid = (GridView) activity.findViewById(R.id.gridview1);
		Host.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);

		View header = grid.getChildAt(0);
		assertEquals("Test User", activity.getSupportActionBar().getTitle());
		assertEquals("5", Host.text(header, R.id.num_stadiums_number));
		// Six is one photo at each of the five venues plus the extra at "1".
		assertEquals("6", Host.text(header, R.id.num_posts_number));
		assertEquals("7", Host.text(header, R.id.fan_score_number));
		assertEquals(View.GONE, header.findViewById(R.id.profile_text_linear).getVisibility());
		ViewGroup awards = (ViewGroup) header.findViewById(R.id.award_linear);
		// Only four awards are listed, in rank order.
		assertEquals(4, awards.getChildCount());
		String[] ranks = { "1st Fenway Park", "2nd Madison Square Garden", "3rd United Center", "4th Staples Center" };
		for (int i = 0; i < ranks.length; i++) {
			View award = awards.getChildAt(i);
			assertEquals(ranks[i], Host.text(award, R.id.award_rank_number) + " " + Host.text(award, R.id.award_stadium_name));
		}

		// the header and its two fillers fill the first row and open nothing; the newest photo is at 3
		assertEquals(3 + 6, grid.getAdapter().getCount());
		// Positions 0 to 2 are the header and its fillers, and clicking them starts nothing.
		for (int position = 0; position < 3; position++) {
			grid.performItemClick(grid.getChildAt(position), position, position);
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
		// The view for position 3 is built through the adapter rather than read from the laid-out
		// children.
		grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
		Intent photo = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityCommentShow.class.getName(), photo.getComponent().getClassName());
		// Position 3 opens ActivityCommentShow for the newest photo, so the photos are listed
		// newest first.
		assertEquals(newest, photo.getStringExtra("feedId"));
	}

	@Test
	public void unknownUserSaysNotFoundAndFinishes() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityProfile.class).putExtra("userId", "999999");
		ActivityProfile activity = Host.show(ActivityProfile.class, intent);
		// Finishing is awaited rather than checked at once, because it happens only after the
		// lookup for id 999999 finds no user.
		Host.waitFor(activity::isFinishing);
		assertEquals("User Not Found", ShadowToast.getTextOfLatestToast());
	}
}
