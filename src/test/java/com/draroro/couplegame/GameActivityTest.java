package com.draroro.couplegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest extends AppTestBase {

	@Test
	public void startShowsMenuAndFaceDownDeck() {
		GameActivity game = launch().get();
		assertEquals(View.GONE, game.imgSplash.getVisibility());
		assertEquals(View.VISIBLE, game.layoutPopup.getVisibility());
		assertEquals(1f, game.btnSolo.getAlpha(), 0f);
		assertEquals(5, game.layoutMain.getChildCount());
		for (int r = 0; r < 5; r++) {
			ViewGroup row = (ViewGroup) game.layoutMain.getChildAt(r);
			assertEquals(4, row.getChildCount());
			for (int c = 0; c < 4; c++)
				assertFalse(((CardLayout) row.getChildAt(c)).isBackVisible());
		}
		assertTrue(BGMController.getInstance(game, R.raw.bgm).isPlaying());
	}
}
