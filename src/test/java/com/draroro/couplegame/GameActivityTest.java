/*
 * Drives GameActivity end to end under Robolectric, using AppTestBase's launch, startGame, pairs
 * and findPairs. It checks the menu, the mode and difficulty buttons, the reveal, solo timing and
 * best times, couple turns and scores, the back dialog, the review prompt, timer pause and resume,
 * and sharing. Most tests seed preferences with commit before launch so that onCreate reads them,
 * and they choose Easy so that a game is six pairs on a 4 by 3 deck. Results are read back from
 * views, drawable shadows and started intents, and from preferences after a pause, which is when
 * the activity writes them.
 */
package com.draroro.couplegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest extends AppTestBase {

	/**
	 * Gives the resource id the view's background was created from, which tells an on drawable
	 * from an off one.
	 */
	static int drawableOf(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/**
	 * Checks a freshly dealt deck: layoutMain holds the given number of rows, each row holds that
	 * many cards, every card is face down with its front fully opaque, and the back layout has the
	 * same column count.
	 */
	void assertDeck(int rows, int columns) {
		assertEquals(rows, game.layoutMain.getChildCount());
		for (int r = 0; r < rows; r++) {
			ViewGroup row = (ViewGroup) game.layoutMain.getChildAt(r);
			assertEquals(columns, row.getChildCount());
			for (int c = 0; c < columns; c++) {
				CardLayout card = (CardLayout) row.getChildAt(c);
				assertFalse(card.isBackVisible());
				assertEquals(255, card.imgFront.getImageAlpha());
			}
		}
		assertEquals(columns, game.layoutMainBack.columnNum);
	}

	@Test
	public void startShowsMenuAndFaceDownDeck() {
		launch();
		assertEquals(View.GONE, game.imgSplash.getVisibility());
		assertEquals(View.VISIBLE, game.layoutPopup.getVisibility());
		assertEquals(1f, game.btnSolo.getAlpha(), 0f);
		// With no difficulty saved, launch deals 5 rows of 4.
		assertDeck(5, 4);
		assertTrue(BGMController.getInstance(game, R.raw.bgm).isPlaying());
	}

	@Test
	public void tutorialShowsOnFirstLaunchOnly() {
		launch();
		// Preferences start empty, so PREF_FIRST is absent and the launch counts as the first.
		assertEquals(View.VISIBLE, game.viewTutorial.getVisibility());
		game.viewTutorial.performClick();
		idle(400);
		assertNull(game.viewTutorial.getParent());
		assertFalse(prefs().getBoolean(Constants.PREF_FIRST, true));

		// A second launch in the same test reads the flag written by the tap, so no tutorial is
		// added.
		launch();
		assertNull(game.viewTutorial.getParent());
	}

	@Test
	public void modeSwitchesButtonsAndPanelAndIsSavedOnPause() {
		ActivityController<GameActivity> controller = launch();
		game.btnCouple.performClick();
		assertEquals(R.drawable.btn_couple_on, drawableOf(game.btnCouple));
		assertEquals(R.drawable.btn_solo_off, drawableOf(game.btnSolo));
		assertEquals(View.VISIBLE, game.layoutScore.getVisibility());
		assertEquals(View.GONE, game.textTimer.getVisibility());
		// The mode is written only on pause: 2 for couple, 1 for solo.
		controller.pause();
		assertEquals(2, prefs().getInt(Constants.PREF_PLAYER_NUMBER, 0));
		controller.resume();

		game.btnSolo.performClick();
		assertEquals(R.drawable.btn_solo_on, drawableOf(game.btnSolo));
		assertEquals(View.VISIBLE, game.textTimer.getVisibility());
		assertEquals(View.INVISIBLE, game.layoutScore.getVisibility());
		controller.pause();
		assertEquals(1, prefs().getInt(Constants.PREF_PLAYER_NUMBER, 0));
	}

	@Test
	public void difficultyDealsItsDeckAndIsSavedOnPause() {
		ActivityController<GameActivity> controller = launch();
		game.btnDifficulty1.performClick();
		// A click while that deck loads is ignored.
		game.btnDifficulty3.performClick();
		waitUntil(() -> game.textLoading.getVisibility() == View.GONE);
		assertEquals(R.drawable.btn_difficulty_1_on, drawableOf(game.btnDifficulty1));
		// Only the first click took effect, so the deck is 4 rows of 3.
		assertDeck(4, 3);

		game.btnDifficulty3.performClick();
		waitUntil(() -> game.textLoading.getVisibility() == View.GONE);
		assertEquals(R.drawable.btn_difficulty_3_on, drawableOf(game.btnDifficulty3));
		assertEquals(R.drawable.btn_difficulty_1_off, drawableOf(game.btnDifficulty1));
		// Difficulty 3 deals 6 rows of 5, which is 30 cards, and saves the high label string
		// rather than a number.
		assertDeck(6, 5);
		controller.pause();
		assertEquals(game.getString(R.string.label_difficulty_high), prefs().getString(Constants.PREF_DIFFICULTY, null));
	}

	@Test
	public void startRevealsEveryPhotoThenPlays() {
		prefs().edit().putString(Constants.PREF_DIFFICULTY, "Easy").commit();
		launch();
		game.btnStart.performClick();
		assertEquals(View.GONE, game.layoutPopup.getVisibility());
		assertEquals(View.VISIBLE, game.layoutTop.getVisibility());
		// Card 11 is the last of the 12; once it shows its back, all the cards are checked for
		// being face up at the same time.
		waitUntil(() -> game.cardList.get(11).isBackVisible());
		for (int i = 0; i < 12; i++)
			assertTrue(game.getCard(i).isBackVisible());
		// A tap during the reveal does not turn the card.
		waitUntil(() -> !game.cardList.get(0).isBackVisible());
		tap(game.getCard(0));
		assertFalse(game.getCard(0).isBackVisible());

		// After the reveal all the cards lie face down again and the timer thread is alive.
		waitUntil(() -> game.isPlaying);
		for (int i = 0; i < 12; i++)
			assertFalse(game.getCard(i).isBackVisible());
		assertTrue(timerRuns());
	}

	@Test
	public void soloGameKeepsPairsAndShowsTheTimeAndBestTime() {
		prefs().edit().putString(Constants.PREF_DIFFICULTY, "Easy").commit();
		ActivityController<GameActivity> controller = launch();
		startGame();
		List<CardLayout[]> pairs = pairs();
		// mismatch taps the first card of pairs 0 and 1 and waits, so both end face down.
		mismatch();
		assertFalse(pairs.get(0)[0].isBackVisible());
		assertFalse(pairs.get(1)[0].isBackVisible());

		// A found pair stays face up and unfaded, inside player 1's frame, and a further tap
		// leaves it as it is.
		findPairs(0, 1);
		CardLayout matched = pairs.get(0)[0];
		assertTrue(matched.isBackVisible());
		assertEquals(255, matched.imgBack.getImageAlpha());
		assertEquals(View.VISIBLE, matched.imgFrame.getVisibility());
		assertEquals(R.drawable.frame_player1, shadowOf(matched.imgFrame.getDrawable()).getCreatedFromResId());
		tap(matched);
		assertTrue(matched.isBackVisible());
		assertEquals(255, matched.imgBack.getImageAlpha());

		findPairs(1, 6);
		// After the last pair the timer thread ends. idle(0) runs its final post, and text that is
		// unchanged 400 ms later shows that nothing updates it any more.
		waitUntil(() -> !timerRuns());
		idle(0);
		String timer = game.textTimer.getText().toString();
		idle(400);
		assertEquals(timer, game.textTimer.getText().toString());
		assertEquals(View.VISIBLE, game.layoutPopup.getVisibility());
		// "Clear!", the time and the best time, which is this first game's.
		String[] result = game.textResult.getText().toString().split("\n");
		assertEquals("Clear!", result[0]);
		assertEquals(result[1].replace("Time", "Best"), result[2]);
		// The second word of the time line is the time in seconds.
		float time = Float.parseFloat(result[1].split(" ")[1]);
		// The result lies clear of the menu buttons.
		int[] text = new int[2], solo = new int[2];
		game.textResult.getLocationInWindow(text);
		game.btnSolo.getLocationInWindow(solo);
		assertTrue(text[1] + game.textResult.getHeight() <= solo[1]);
		controller.pause();
		// The tolerance covers the two decimals shown in the text against the float that is saved.
		assertEquals(time, prefs().getFloat(Constants.PREF_BEST_TIME_EASY, 0), 0.005f);
	}

	@Test
	public void onlyAFasterGameLowersTheBestTime() {
		prefs().edit().putString(Constants.PREF_DIFFICULTY, "Easy").putFloat(Constants.PREF_BEST_TIME_EASY, 0.01f).commit();
		ActivityController<GameActivity> controller = launch();
		startGame();
		// The timer text has a fixed width, mm:ss.cc, so string order matches time order; waiting
		// past 00:00.10 makes this game slower than the saved 0.01 s best.
		waitUntil(() -> game.textTimer.getText().toString().compareTo("00:00.10") > 0);
		findPairs(0, 6);
		waitUntil(() -> game.textResult.getText().length() > 0);
		assertTrue(game.textResult.getText().toString().endsWith("Best 0.01 s"));
		controller.pause();
		assertEquals(0.01f, prefs().getFloat(Constants.PREF_BEST_TIME_EASY, 0), 0f);
	}

	@Test
	public void coupleMismatchPassesTheTurnAndPairsScoreForThePlayerInTurn() {
		// Couple mode starts with player 1, shown by bg_turn1.
		prefs().edit().putString(Constants.PREF_DIFFICULTY, "Easy").putInt(Constants.PREF_PLAYER_NUMBER, 2).commit();
		launch();
		startGame();
		assertEquals(R.drawable.bg_turn1, drawableOf(game.layoutScore));
		List<CardLayout[]> pairs = pairs();
		tap(pairs.get(0)[0]);
		tap(pairs.get(1)[0]);
		assertTrue(pairs.get(1)[0].isBackVisible());
		idle(500);
		// The second card shows its face until the 500 ms idle turns both cards back, and the turn
		// then passes to player 2.
		assertFalse(pairs.get(1)[0].isBackVisible());
		assertEquals(R.drawable.bg_turn2, drawableOf(game.layoutScore));

		// A match keeps the turn, so player 2 takes all six pairs and the last pair gets player
		// 2's frame.
		findPairs(0, 6);
		assertEquals("0", game.textPlayer1.getText().toString());
		assertEquals("6", game.textPlayer2.getText().toString());
		assertEquals(R.drawable.frame_player2, shadowOf(pairs.get(5)[1].imgFrame.getDrawable()).getCreatedFromResId());
		assertEquals("Player 2 wins\n0 : 6", game.textResult.getText().toString());
		idle(400);
		// The popup comes up only after a short delay.
		assertEquals(View.VISIBLE, game.layoutPopup.getVisibility());
	}

	@Test
	public void coupleEvenScoresEndInADraw() {
		prefs().edit().putString(Constants.PREF_DIFFICULTY, "Easy").putInt(Constants.PREF_PLAYER_NUMBER, 2).commit();
		launch();
		startGame();
		// Player 1 takes three pairs, a mismatch passes the turn, and player 2 takes the other
		// three.
		findPairs(0, 3);
		List<CardLayout[]> pairs = pairs();
		tap(pairs.get(3)[0]);
		tap(pairs.get(4)[0]);
		idle(500);
		findPairs(3, 6);
		assertEquals("A draw\n3 : 3", game.textResult.getText().toString());
	}

	@Test
	public void backOpensTheFinishDialog() {
		prefs().edit().putString(Constants.PREF_DIFFICULTY, "Easy").commit();
		launch();
		startGame();
		game.onBackPressed();
		// The same dialog object is shown on each back press, so this one reference serves the
		// later presses too.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Negative dismisses the dialog and play goes on.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(dialog.isShowing());
		assertTrue(game.isPlaying);

		game.onBackPressed();
		// Neutral ends the game, shows the menu and deals a fresh Easy deck.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle(0);
		assertFalse(game.isPlaying);
		assertEquals(View.VISIBLE, game.layoutPopup.getVisibility());
		waitUntil(() -> game.textLoading.getVisibility() == View.GONE);
		assertDeck(4, 3);

		game.onBackPressed();
		// Positive finishes the activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(game.isFinishing());
	}

	@Test
	public void reviewPromptShowsOnTheFirstGameAndStopsAfterReview() {
		prefs().edit().putString(Constants.PREF_DIFFICULTY, "Easy").commit();
		ActivityController<GameActivity> controller = launch();
		startGame();
		findPairs(0, 6);
		// With no count saved, the first finished game asks for a review.
		assertTrue(game.reviewDialog.isShowing());
		game.reviewDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		// Positive opens the store page as an ACTION_VIEW of MARKET_URI, and the count saved on
		// pause becomes -1.
		Intent market = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse(Constants.MARKET_URI), market.getData());
		controller.pause();
		assertEquals(-1, prefs().getInt(Constants.PREF_REVIEW_COUNT, 0));
	}

	@Test
	public void reviewPromptShowsOnlyWhenTheCountIsAMultipleOfThree() {
		// With a saved count of 4, the first game shows no prompt and the second one does.
		prefs().edit().putString(Constants.PREF_DIFFICULTY, "Easy").putInt(Constants.PREF_REVIEW_COUNT, 4).commit();
		launch();
		startGame();
		findPairs(0, 6);
		assertFalse(game.reviewDialog.isShowing());
		startGame();
		findPairs(0, 6);
		assertTrue(game.reviewDialog.isShowing());
		// Declining starts no activity and leaves the count at 2.
		game.reviewDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(game.reviewDialog.isShowing());
		assertNull(shadowOf(game).getNextStartedActivity());
		assertEquals(2, game.reviewCount);
	}

	@Test
	public void pauseKeepsTheElapsedTimeAndResumeRestartsTheTimerFromIt() {
		prefs().edit().putString(Constants.PREF_DIFFICULTY, "Easy").commit();
		ActivityController<GameActivity> controller = launch();
		startGame();
		waitUntil(() -> game.textTimer.getText().toString().compareTo("00:00.10") > 0);
		controller.pause();
		long saved = prefs().getLong(Constants.PREF_TAKING_TIME, 0);
		// Pause stores the elapsed time in PREF_TAKING_TIME, which is above zero after 0.10 s.
		assertTrue(saved > 0);
		idle(0);
		String before = game.textTimer.getText().toString();
		controller.resume();
		assertTrue(timerRuns());
		waitUntil(() -> !game.textTimer.getText().toString().equals(before));
		// The saved time counts hundredths of a second: 6543 gives 6543 / 6000 = 1 minute, 543 /
		// 100 = 5 seconds and 43 hundredths. The running text must not fall below that value,
		// which shows the timer went on from the saved time.
		String resumed = String.format(GameActivity.TIMER_FORMAT, saved / 6000, saved % 6000 / 100, saved % 100);
		assertTrue(game.textTimer.getText().toString().compareTo(resumed) >= 0);

		// Back in the menu no timer runs, and a pause there resumes none.
		game.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle(0);
		waitUntil(() -> !timerRuns());
		controller.pause();
		controller.resume();
		assertFalse(timerRuns());
	}

	@Test
	public void playBegunDuringAPauseGetsItsTimerOnResume() {
		prefs().edit().putString(Constants.PREF_DIFFICULTY, "Easy").commit();
		ActivityController<GameActivity> controller = launch();
		game.btnStart.performClick();
		// Pausing during the reveal means play begins while the activity is paused, so resume must
		// then start the timer.
		controller.pause();
		waitUntil(() -> game.isPlaying);
		controller.resume();
		assertTrue(timerRuns());
		waitUntil(() -> game.textTimer.getText().toString().compareTo("00:00.10") > 0);
		findPairs(0, 6);
		String time = game.textResult.getText().toString().split("\n")[1];
		// The time shown in the result line is above zero.
		assertTrue(Float.parseFloat(time.split(" ")[1]) > 0);
	}

	@Test
	public void shareSavesTheScreenAndDealsAgainOnReturn() {
		prefs().edit().putString(Constants.PREF_DIFFICULTY, "Easy").commit();
		launch();
		startGame();
		findPairs(0, 6);
		// Share is offered once a game ends.
		assertEquals(View.VISIBLE, game.btnShare.getVisibility());
		game.btnShare.performClick();
		// The screen is saved as a JPEG under EXTERNAL_DIR_SCREENSHOT_PATH before the chooser
		// opens.
		File shot = new File(Constants.EXTERNAL_DIR_SCREENSHOT_PATH + "screenshot.jpg");
		assertTrue(shot.length() > 0);
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an image ACTION_SEND whose stream is the saved file's Uri.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(Uri.fromFile(shot), send.getParcelableExtra(Intent.EXTRA_STREAM));

		CardLayout first = game.getCard(0);
		// Coming back from the chooser shows the loading text and then deals a new 4 by 3 deck.
		shadowOf(game).receiveResult(chooser, android.app.Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, game.textLoading.getVisibility());
		waitUntil(() -> game.textLoading.getVisibility() == View.GONE);
		assertNotNull(first);
		assertDeck(4, 3);
	}
}
