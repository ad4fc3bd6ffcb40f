package com.draroro.couplegame;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's part: on a device SystemClock.sleep blocks the calling thread, while Robolectric's
 * clock only moves its own time forward, which would let GameActivity's timer thread post its
 * 50 ms ticks without pause. Named in robolectric.properties.
 */
@Implements(SystemClock.class)
public class SleepingSystemClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
