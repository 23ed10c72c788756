package com.solrelio.deamon;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's part: on a device SystemClock.sleep waits, where Robolectric's clock only moves on. This waits and
 * leaves the clock to the test.
 * ActivityEventList waits this way for its connectivity probe.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
