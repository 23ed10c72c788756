/*
 * Checks Singleton.doDateLogic, which turns a "yyyy-MM-dd HH:mm:ss" timestamp into relative text
 * up to a week, a calendar date beyond that, and returns text it cannot parse unchanged.
 */
package com.solrelio.deamon;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SingletonTest {

	@Rule
	public final Host.NewProcess process = new Host.NewProcess();

	private static String ago(long minutes) {
		// Five seconds are added past the whole minutes so the elapsed time sits just over its
		// boundary but below the next minute: ago(60) is 60 min 5 s, so "1 hour ago".
		Date then = new Date(System.currentTimeMillis() - minutes * 60000 - 5000);
		return Singleton.getInstance().doDateLogic(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(then));
	}

	@Test
	public void dateLogicSaysHowLongAgo() {
		// The instance is initialized with the application before getInstance is called.
		Singleton.initialize(RuntimeEnvironment.getApplication());
		assertEquals("Just now", ago(0));
		assertEquals("1 minute ago", ago(1));
		assertEquals("59 minutes ago", ago(59));
		assertEquals("1 hour ago", ago(60));
		assertEquals("23 hours ago", ago(23 * 60 + 59));
		assertEquals("1 day ago", ago(24 * 60));
		// Seven days less one minute still counts in days; the 2013 timestamp, further back, is
		// shown as a date.
		assertEquals("6 days ago", ago(7 * 24 * 60 - 1));
		assertEquals("Mar 5, 2013", Singleton.getInstance().doDateLogic("2013-03-05 14:30:00"));
		assertEquals("yesterday", Singleton.getInstance().doDateLogic("yesterday"));
	}
}
