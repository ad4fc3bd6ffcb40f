package com.draroro.couplegame;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts GameActivity as the launcher does and drives its threads and looper. */
public abstract class AppTestBase {
	GameActivity game;

	@Before
	public void hostMedia() {
		// The host's part: Robolectric's MediaPlayer needs to be told how long each sound lasts; an
		// hour keeps the looping music from restarting within a test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
	}

	@After
	public void stopThreads() {
		// A running timer stops at a pause.
		if (game != null)
			game.isPausing = true;
		game = null;
		BGMController.releaseInstance();
	}

	static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper in 50 ms steps, letting background threads work, until cond holds. */
	static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			idle(50);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Launches GameActivity and lets the splash pass and the first deck load. */
	ActivityController<GameActivity> launch() {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		game = controller.get();
		waitUntil(() -> game.imgSplash.getVisibility() == View.GONE
				&& game.textLoading.getVisibility() == View.GONE && !game.fadeIn.isRunning());
		return controller;
	}

	/** Presses Start and waits through the reveal until play begins. */
	void startGame() {
		game.btnStart.performClick();
		waitUntil(() -> game.isPlaying);
	}

	/** The dealt cards, grouped in pairs by photo. */
	List<CardLayout[]> pairs() {
		List<CardLayout[]> pairs = new ArrayList<>();
		for (int p = 0; p < GameActivity.PHOTO_NUM; p++) {
			CardLayout[] pair = new CardLayout[2];
			for (int i = 0, n = 0; i < GameActivity.PHOTO_NUM * 2; i++) {
				CardLayout card = game.getCard(i);
				if (card.getPhotoIndex() == p)
					pair[n++] = card;
			}
			pairs.add(pair);
		}
		return pairs;
	}

	boolean timerRuns() {
		Thread timer = game.timerThread;
		return timer != null && timer.isAlive();
	}

	static void tap(CardLayout card) {
		card.performClick();
		idle(400);
	}

	/** Taps two cards of different photos and waits until they are turned back. */
	void mismatch() {
		List<CardLayout[]> pairs = pairs();
		tap(pairs.get(0)[0]);
		tap(pairs.get(1)[0]);
		idle(500);
	}

	void findPairs(int from, int to) {
		List<CardLayout[]> pairs = pairs();
		for (int p = from; p < to; p++) {
			tap(pairs.get(p)[0]);
			tap(pairs.get(p)[1]);
		}
	}
}
