/*
 * Drives SettingActivity as the game opens it from the card/preset button, then returns to the
 * game to check that it applies the sound, card theme and preset choices. It also drives the image
 * picker against MediaImages, a provider registered under the MediaStore authority. Each test
 * starts with no preset folders under PRESETS. Presets are made either through the add dialog and
 * the picker, or by savedPresets, which writes names into preferences and folders of 15 photos.
 * The rows of layoutPreset are read back as Default, one row per preset, the add button and
 * DummyView fillers, with at least four rows in all.
 */
package com.draroro.couplegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

import com.fsn.cauly.CaulyAdView;
import com.draroro.couplegame.multigallery.CustomGalleryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends AppTestBase {
	/**
	 * Root of the preset folders; each preset is a subfolder named after it, holding 0.jpg to
	 * 14.jpg.
	 */
	static final File PRESETS = new File(Constants.EXTERNAL_DIR_PATH);

	ActivityController<GameActivity> gameController;
	Intent settingsIntent;
	ActivityController<SettingActivity> controller;
	SettingActivity settings;

	@Before
	public void emptyPresets() {
		// Clears any folders a previous test left, so each test starts with none.
		deleteTree(PRESETS);
	}

	static void deleteTree(File f) {
		// listFiles gives null for a plain or missing file, which is then simply deleted.
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				deleteTree(child);
		f.delete();
	}

	/** Writes count photos of 64x48 into dir. */
	static List<String> photos(File dir, int count) throws IOException {
		dir.mkdirs();
		List<String> paths = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			File file = new File(dir, "photo" + i + ".jpg");
			Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			// Each photo is a flat grey of i times 0x11 per channel, so photo 1 is 0x111111 and
			// photo 14 is 0xeeeeee, and the picks can be told apart after saving.
			bm.eraseColor(0xff000000 | i * 0x111111);
			try (FileOutputStream out = new FileOutputStream(file)) {
				bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			paths.add(file.getAbsolutePath());
		}
		return paths;
	}

	/** Opens the settings with the game's card/preset button, as the app does. */
	void openSettings() {
		if (gameController == null)
			gameController = launch();
		game.btnCardPreset.performClick();
		// The intent the game started; it is reused to build the settings screen and is later
		// handed back as the request of the result.
		settingsIntent = shadowOf(game).getNextStartedActivity();
		// The game is paused, as it would be under the settings screen, so its own pause and
		// resume run as they do on a device.
		gameController.pause();
		controller = Robolectric.buildActivity(SettingActivity.class, settingsIntent).setup();
		settings = controller.get();
		// Lets the work posted during setup run before any checks.
		idle(0);
	}

	/** Back to the game, which deals again. */
	void back() {
		settings.onBackPressed();
		controller.pause();
		// The game gets a cancelled result for its request, then resumes and deals again; the
		// settings screen is torn down only after that.
		shadowOf(game).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
		gameController.resume();
		controller.stop().destroy();
		waitUntil(() -> game.textLoading.getVisibility() == View.GONE && !game.fadeIn.isRunning());
	}

	List<View> rows() {
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < settings.layoutPreset.getChildCount(); i++)
			rows.add(settings.layoutPreset.getChildAt(i));
		return rows;
	}

	/**
	 * Valid only at an index that holds a preset row, not the add button or a filler.
	 */
	PresetItem row(int i) {
		return (PresetItem) settings.layoutPreset.getChildAt(i);
	}

	/** Names a new preset in the add dialog; returns the picker request that follows. */
	Intent namePreset(String name) {
		// Pressing OK with a name starts the picker; that request is returned so a result can be
		// fed back for it.
		settings.btnAddPreset.performClick();
		settings.editPresetName.setText(name);
		settings.addDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		return shadowOf(settings).getNextStartedActivity();
	}

	/** Adds a preset through the name dialog, the picker and its 15 photos. */
	void addPreset(String name, List<String> photos) {
		Intent pick = namePreset(name);
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("all_path", photos.toArray(new String[0])));
		waitUntil(() -> settings.layoutLoading.getVisibility() == View.GONE);
	}

	/** Records preset names and gives each a folder of 15 photos, as an earlier session left them. */
	static void savedPresets(String... names) throws IOException {
		// Names go under PREF_PRESET_NAME plus the row index, counting from 0, and the files are
		// renamed to n.jpg, the layout a preset is read from.
		for (int i = 0; i < names.length; i++) {
			prefs().edit().putString(Constants.PREF_PRESET_NAME + i, names[i]).commit();
			File dir = new File(PRESETS, names[i]);
			List<String> made = photos(dir, 15);
			for (int n = 0; n < 15; n++)
				new File(made.get(n)).renameTo(new File(dir, n + ".jpg"));
		}
	}

	static int image(ImageButton b) {
		return shadowOf(b.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void openShowsSoundThemesPresetsAndEmptyRows() {
		openSettings();
		assertTrue(BGMController.getInstance(settings, R.raw.bgm).isPlaying());
		assertEquals(R.drawable.btn_sound_on, shadowOf(settings.btnSound.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.setting_card1_on, image(settings.cardItem1));
		assertEquals(R.drawable.setting_card2_off, image(settings.cardItem2));
		List<View> rows = rows();
		// With only Default, the rows are Default, the add button and two fillers.
		assertEquals(4, rows.size());
		assertEquals("Default", row(0).getText().toString());
		// Default starts as the chosen preset.
		assertTrue(row(0).isShownBtnChoose());
		assertEquals(settings.btnAddPreset, rows.get(1));
		// Each empty row is one slot high.
		for (View dummy : rows.subList(2, 4)) {
			assertTrue(dummy instanceof SettingActivity.DummyView);
			assertEquals(dummy.getBackground().getIntrinsicHeight(), dummy.getHeight());
		}
	}

	@Test
	public void soundOffSilencesTheGame() throws Exception {
		openSettings();
		settings.btnSound.performClick();
		// The sound button stops the music at once.
		assertFalse(BGMController.getInstance(settings, R.raw.bgm).isPlaying());
		assertEquals(R.drawable.btn_sound_off, shadowOf(settings.btnSound.getBackground()).getCreatedFromResId());
		back();
		// The choice is saved, and the game, back in front, keeps its music off.
		assertFalse(prefs().getBoolean(Constants.PREF_SOUND, true));
		assertFalse(BGMController.getInstance(game, R.raw.bgm).isPlaying());
		// SoundFxManager's pool is private, so it is read by reflection to check that a button
		// sound is no longer played.
		java.lang.reflect.Field pool = SoundFxManager.class.getDeclaredField("sp");
		pool.setAccessible(true);
		ShadowSoundPool effects = shadowOf((SoundPool) pool.get(game.sManager));
		effects.clearPlayed();
		game.btnCouple.performClick();
		assertFalse(effects.wasResourcePlayed(R.raw.btn));
	}

	@Test
	public void cardThemeMarksTheChoiceAndDressesTheCards() {
		openSettings();
		settings.cardItem3.performClick();
		assertEquals(R.drawable.setting_card3_on, image(settings.cardItem3));
		assertEquals(R.drawable.setting_card1_off, image(settings.cardItem1));
		back();
		// Theme 3 is saved as 3, and the dealt cards use one of the two front drawables of theme
		// 3.
		assertEquals(3, prefs().getInt(Constants.PREF_CHOSEN_CARD, 0));
		int front = shadowOf(game.getCard(0).imgFront.getDrawable()).getCreatedFromResId();
		assertTrue(front == R.drawable.card_front1_3 || front == R.drawable.card_front2_3);
	}

	@Test
	public void addPresetAsksANameThenSavesThePickedPhotosScaled() throws Exception {
		openSettings();
		settings.btnAddPreset.performClick();
		assertTrue(settings.addDialog.isShowing());
		// OK with an empty name shows a toast and starts no picker.
		settings.addDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("Write a preset name.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(settings).getNextStartedActivity());

		Intent pick = namePreset("Trip");
		assertEquals(CustomGalleryActivity.class.getName(), pick.getComponent().getClassName());
		// The source photos sit outside PRESETS, in a camera folder beside it.
		List<String> photos = photos(new File(PRESETS.getParentFile(), "camera"), 15);
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("all_path", photos.toArray(new String[0])));
		// Saving runs in the background behind the loading layer.
		assertEquals(View.VISIBLE, settings.layoutLoading.getVisibility());
		waitUntil(() -> settings.layoutLoading.getVisibility() == View.GONE);
		assertEquals(settings.getString(R.string.label_complete_photo), ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 15; i++) {
			BitmapFactory.Options size = new BitmapFactory.Options();
			size.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(new File(PRESETS, "Trip/" + i + ".jpg").getPath(), size);
			// Each 64 px wide photo is saved 32 px wide.
			assertEquals(32, size.outWidth);
		}
		assertEquals("Trip", row(1).getText().toString());
		assertTrue(row(1).isShownBtnChoose());
		// A new preset becomes the chosen one and Default loses its tick; with one preset there is
		// one filler, so there are still four rows.
		assertFalse(row(0).isShownBtnChoose());
		assertEquals(4, rows().size());

		// A pick that can't be decoded is saved blank, and the others are still saved. As on a
		// device, decoding a file that holds no image gives null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		List<String> unreadable = new ArrayList<>(photos);
		File text = new File(PRESETS.getParentFile(), "note.jpg");
		Files.write(text.toPath(), "not a photo".getBytes());
		// Pick 3 is a text file named .jpg.
		unreadable.set(3, text.getPath());
		addPreset("Sea", unreadable);
		for (int i = 0; i < 15; i++)
			assertNotNull(BitmapFactory.decodeFile(new File(PRESETS, "Sea/" + i + ".jpg").getPath()));
		// The same name again, over the folder that exists: each k-th pick is saved as k.jpg.
		Collections.reverse(photos);
		addPreset("Trip", photos);
		for (int i = 0; i < 15; i++) {
			// The saved file is 32 by 24, so (16, 12) is its middle, and the low byte is the blue
			// channel. File i holds the reversed pick 14 - i; for example, file 0 comes from photo
			// 14 and reads about 0xee, with 8 of slack for JPEG loss.
			int grey = BitmapFactory.decodeFile(new File(PRESETS, "Trip/" + i + ".jpg").getPath()).getPixel(16, 12) & 0xff;
			assertEquals((14 - i) * 0x11, grey, 8);
		}
		// A third preset hides the add button, and reusing a name still adds a row, making five in
		// all.
		assertEquals(View.GONE, settings.btnAddPreset.getVisibility());
		assertEquals(5, rows().size());
		// Clicking the hidden button only shows the limit toast and opens no dialog.
		settings.btnAddPreset.performClick();
		assertEquals("You can't make a preset any more.", ShadowToast.getTextOfLatestToast());
		assertFalse(settings.addDialog.isShowing());
	}

	@Test
	public void chosenPresetDealsItsPhotos() throws Exception {
		savedPresets("Trip");
		openSettings();
		// Tapping a preset row chooses it.
		row(1).performClick();
		assertTrue(row(1).isShownBtnChoose());
		assertFalse(row(0).isShownBtnChoose());
		back();
		assertEquals("Trip", prefs().getString(Constants.PREF_CHOSEN_PRESET, null));
		// The game deals from the 15 files of Trip.
		assertEquals(15, game.selectedPhoto.size());
		for (String path : game.selectedPhoto)
			assertTrue(path.startsWith(new File(PRESETS, "Trip").getPath()));
		assertEquals(15, Constants.imgList.size());
	}

	@Test
	public void deletePresetAsksThenRemovesRowNameAndFolder() throws Exception {
		savedPresets("Trip", "Sea", "Home");
		// Sea, the middle of the three presets, is the chosen one.
		prefs().edit().putString(Constants.PREF_CHOSEN_PRESET, "Sea").commit();
		openSettings();
		assertEquals(View.GONE, settings.btnAddPreset.getVisibility());
		// Child 2 of a row is its delete button; Negative in the confirm dialog keeps everything.
		row(2).getChildAt(2).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertEquals(5, rows().size());

		row(2).getChildAt(2).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		// Deleting removes the folder, gives the choice back to Default and moves Home up to index
		// 2; with fewer than three presets the add button returns.
		assertFalse(new File(PRESETS, "Sea").exists());
		assertTrue(row(0).isShownBtnChoose());
		assertEquals("Home", row(2).getText().toString());
		assertEquals(2, row(2).getIndex());
		assertEquals(View.VISIBLE, settings.btnAddPreset.getVisibility());
		assertEquals(4, rows().size());

		// Deleting Trip leaves Default, Home, the add button and one filler.
		row(1).getChildAt(2).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(settings.btnAddPreset, rows().get(2));
		assertTrue(rows().get(3) instanceof SettingActivity.DummyView);
		controller.pause();
		// Saved names are packed from 0 with no gap, the slot past the last one is removed, and
		// the chosen preset is Default.
		assertEquals("Home", prefs().getString(Constants.PREF_PRESET_NAME + 0, null));
		assertNull(prefs().getString(Constants.PREF_PRESET_NAME + 1, null));
		assertEquals("Default", prefs().getString(Constants.PREF_CHOSEN_PRESET, null));
	}

	@Test
	public void settingsAreKeptAndShownNextTime() throws Exception {
		prefs().edit().putInt(Constants.PREF_PLAYER_NUMBER, 2).putString(Constants.PREF_DIFFICULTY, "Hard").commit();
		savedPresets("Trip");
		openSettings();
		// Theme 4, sound off and preset Trip are chosen here, then saved by the pause.
		settings.cardItem4.performClick();
		settings.btnSound.performClick();
		row(1).performClick();
		controller.pause();
		// The game's own settings stay as they were.
		assertEquals(2, prefs().getInt(Constants.PREF_PLAYER_NUMBER, 0));
		assertEquals("Hard", prefs().getString(Constants.PREF_DIFFICULTY, null));
		controller.stop().destroy();

		// A new settings screen, built with no intent, shows the saved choices.
		controller = Robolectric.buildActivity(SettingActivity.class).setup();
		settings = controller.get();
		assertEquals(R.drawable.setting_card4_on, image(settings.cardItem4));
		assertEquals(R.drawable.btn_sound_off, shadowOf(settings.btnSound.getBackground()).getCreatedFromResId());
		assertEquals("Trip", row(1).getText().toString());
		assertTrue(row(1).isShownBtnChoose());
	}

	@Test
	public void unrecordedPresetFoldersAreRemoved() throws Exception {
		// A folder with no recorded name is deleted when the settings open, and it adds no row.
		photos(new File(PRESETS, "Lost"), 2);
		openSettings();
		assertFalse(new File(PRESETS, "Lost").exists());
		assertEquals(4, rows().size());
	}

	@Test
	public void failedAdmobBannerGivesWayToCauly() {
		openSettings();
		// The AdMob view is hidden and a CaulyAdView sits at index 1 of the ad layout.
		assertEquals(View.GONE, settings.viewAd.getVisibility());
		assertTrue(settings.layoutAdSetting.getChildAt(1) instanceof CaulyAdView);
	}

	/** The host's part: the device's images, as MediaStore lists them with their file paths. */
	public static class MediaImages extends ContentProvider {
		/**
		 * The paths the provider lists; they are set before the picker opens.
		 */
		static List<String> paths = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Built with the caller's projection, so the single value in each row sits under the
			// DATA column the picker asks for.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String path : paths)
				cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Inserts, deletes and updates do nothing; only queries are needed.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Opens the picker from the add dialog, as SettingActivity does, over 16 device photos. */
	CustomGalleryActivity openPicker() throws IOException {
		// Sixteen photos, one more than a preset takes.
		MediaImages.paths = photos(new File(PRESETS.getParentFile(), "camera"), 16);
		// Registering under MediaStore.AUTHORITY routes the picker's image query here.
		Robolectric.setupContentProvider(MediaImages.class, MediaStore.AUTHORITY);
		openSettings();
		settingsIntent = namePreset("Trip");
		// Built with the picker request that the add dialog started.
		return Robolectric.buildActivity(CustomGalleryActivity.class, settingsIntent).setup().get();
	}

	static int tick(CustomGalleryActivity picker, int position) {
		// Builds a fresh cell for the position; its background colour is blue when the item is
		// ticked and transparent otherwise.
		View view = ((GridView) picker.findViewById(R.id.grid_gallery)).getAdapter().getView(position, null, ((GridView) picker.findViewById(R.id.grid_gallery)));
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void pickerReturnsTheTickedPathsOnlyWhenFifteenAreTicked() throws IOException {
		CustomGalleryActivity picker = openPicker();
		GridView grid = ((GridView) picker.findViewById(R.id.grid_gallery));
		assertEquals(16, grid.getAdapter().getCount());
		for (int i = 0; i < 16; i++)
			grid.performItemClick(null, i, i);
		grid.performItemClick(null, 15, 15);
		assertFalse(tick(picker, 0) == tick(picker, 15));
		grid.performItemClick(null, 14, 14);
		picker.findViewById(R.id.btn_gallery_ok).performClick();
		assertEquals("Choose 15 photos.", ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());

		// Ticking 14 again makes 15, so OK returns positions 0 to 14 in grid order.
		grid.performItemClick(null, 14, 14);
		picker.findViewById(R.id.btn_gallery_ok).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(MediaImages.paths.subList(0, 15), Arrays.asList(result.getStringArrayExtra("all_path")));
		// Fed to the settings screen, the result is saved as 15 files.
		shadowOf(settings).receiveResult(settingsIntent, Activity.RESULT_OK, result);
		waitUntil(() -> settings.layoutLoading.getVisibility() == View.GONE);
		assertEquals(15, new File(PRESETS, "Trip").list().length);
	}

	@Test
	public void pickerBackCancelsAndNoPresetIsAdded() throws IOException {
		CustomGalleryActivity picker = openPicker();
		// Back gives RESULT_CANCELED, and a cancelled result adds neither a row nor a folder.
		picker.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		shadowOf(settings).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
		assertEquals(4, rows().size());
		assertFalse(new File(PRESETS, "Trip").exists());
	}
}
