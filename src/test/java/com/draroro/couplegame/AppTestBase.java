package com.draroro.couplegame;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts GameActivity as the launcher does and drives its threads and looper. */
public abstract class AppTestBase {
	@Before
	public void hostMedia() {
		// The host's part: Robolectric's MediaPlayer needs to be told how long each sound lasts.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Runs the main looper in 50 ms steps, letting background threads work, until cond holds. */
	static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static ActivityController<GameActivity> launch() {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity game = controller.get();
		waitUntil(() -> game.imgSplash.getVisibility() == android.view.View.GONE
				&& game.textLoading.getVisibility() == android.view.View.GONE);
		return controller;
	}
}
