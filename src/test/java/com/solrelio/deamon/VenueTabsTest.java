/*
 * Opens a venue screen through Host.venue, moves its ViewPager to a tab and checks that tab. Tab 1
 * lists venue comments, posts a new one and opens a commenter's profile; tab 2 lists news
 * headlines and opens an article, whose button opens the article's link. Both tests read the
 * expected values back from the host through Host.call.
 */
package com.solrelio.deamon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VenueTabsTest {

	@Rule
	public final Host.NewProcess process = new Host.NewProcess();

	/** The venue screen as ServiceUploadImage opens it, switched to the given tab. */
	private static ActivityEvent openTab(String locationId, String venueName, int tab) {
		// Builds the venue screen the same way ServiceUploadImage does, then selects the tab by
		// index.
		ActivityEvent activity = Host.venue(locationId, venueName);
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
		return activity;
	}

	@Test
	public void commentsTabListsPostsAndOpensCommenterProfile() throws Exception {
		// The commenter posts through the host, and a second account then logs in, so the screen
		// runs as someone other than the commenter.
		String commenter = Host.logIn(RuntimeEnvironment.getApplication(), "c" + System.nanoTime() + "@test.com");
		Host.call("addEventComment&locationID=7&text=Go%20Bulls&userID=" + commenter);
		Host.logIn(RuntimeEnvironment.getApplication(), "u" + System.nanoTime() + "@test.com");

		ActivityEvent activity = openTab("7", "United Center", 1);
		ListView list = (ListView) activity.findViewById(R.id.comments_view_listview);
		Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
		// The row count before posting; the reload must add exactly one row.
		int before = list.getAdapter().getCount();
		View row = list.getChildAt(0);
		assertEquals("Test User", Host.text(row, R.id.comments_tile_name_text));
		assertEquals("Go Bulls", Host.text(row, R.id.comments_tile_text));
		JSONObject stored = Host.call("getVenueComments&locationID=7").getJSONArray("result").getJSONObject(0);
		// The shown date is doDateLogic applied to the stored date of the newest comment.
		assertEquals(Singleton.getInstance().doDateLogic(stored.getString("date")), Host.text(row, R.id.comments_tile_date_text));
		// The avatar is a seventh of the screen width, with integer division: 1080 gives 154.
		assertEquals(activity.screenWidth / 7, row.findViewById(R.id.comments_userimage).getLayoutParams().width);

		// an empty input posts nothing; the typed comment is posted and the list reloads with it
		View submit = activity.findViewById(R.id.comment_submit_button);
		// A click with empty input must post nothing; otherwise the count below would be before +
		// 2.
		submit.performClick();
		((EditText) activity.findViewById(R.id.comment_input)).setText("Great seats");
		submit.performClick();
		// Waits for the reload; at least two children are needed because the next steps read both
		// rows.
		Host.waitFor(() -> list.getAdapter().getCount() == before + 1 && list.getChildCount() > 1);
		assertEquals("Great seats", Host.text(list.getChildAt(0), R.id.comments_tile_text));
		assertEquals(before + 1, Host.call("getVenueComments&locationID=7").getJSONArray("result").length());

		// After the new post, row 1 holds the earlier "Go Bulls" comment; clicking its name opens
		// the commenter's profile.
		list.getChildAt(1).findViewById(R.id.comments_tile_name_text).performClick();
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityProfile.class.getName(), profile.getComponent().getClassName());
		assertEquals(commenter, profile.getStringExtra("userId"));
	}

	@Test
	public void newsTabListsHeadlinesAndOpensArticle() throws Exception {
		ActivityEvent activity = openTab("1", "Fenway Park", 2);
		ListView list = (ListView) activity.findViewById(R.id.news_view_listview);
		// At least two rows are awaited, since the photo visibility of the first two rows is
		// compared.
		Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 1);
		View row = list.getChildAt(0);
		assertEquals("Red Sox rally late at Fenway", Host.text(row, R.id.news_tile_text));
		assertEquals("Jun 14, 2014 | Boston Sports Desk", Host.text(row, R.id.news_title_date_text));
		assertEquals(View.VISIBLE, row.findViewById(R.id.news_photo_imageview).getVisibility());
		// The first headline has a photo, while the second row hides its image view entirely.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.news_photo_imageview).getVisibility());

		list.performItemClick(row, 0, 0);
		// Clicking the first row starts ActivityArticleShow, titled with the venue name.
		ActivityArticleShow article = Host.show(ActivityArticleShow.class, shadowOf(activity).getNextStartedActivity());
		View page = article.findViewById(android.R.id.content);
		assertEquals("Fenway Park", article.getSupportActionBar().getTitle());
		// The article page shows a longer title than the list row.
		assertEquals("Red Sox rally late to win at Fenway", Host.text(page, R.id.news_tile_text));
		assertEquals("A three-run eighth inning turned the game around in front of a sold-out crowd at Fenway Park.",
				Host.text(page, R.id.news_content_text));
		assertEquals("Jun 14, 2014 | Boston Sports Desk", Host.text(page, R.id.news_title_date_text));
		ImageView image = (ImageView) page.findViewById(R.id.news_photo_imageview);
		// The article image loads asynchronously, so the test waits for a drawable.
		Host.waitFor(() -> image.getDrawable() != null);

		article.findViewById(R.id.news_article_button).performClick();
		Intent browser = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The article button opens the article's own link through ACTION_VIEW.
		assertEquals(Uri.parse("https://example.com/news/fenway-rally"), browser.getData());
	}
}
