/*
 * Checks two helpers against real files: FileLogger appending entries under SD_PATH, and
 * GetInternalData copying the app's private files, databases and preference XML to toPath. The
 * copies run in the background, so the results are polled through copied. Each target is deleted
 * first so that a file left from an earlier run cannot pass a check.
 */
package com.draroro.couplegame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void storageRoot() {
		// The host's part: a device's external storage root always exists.
		new File(FileLogger.SD_PATH).mkdirs();
		new File(GetInternalData.toPath).mkdirs();
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void fileLoggerAppendsEntries() throws IOException {
		// The logger appends, so the file is removed first to make the text start empty.
		new File(FileLogger.SD_PATH, "log.txt").delete();
		FileLogger.i("game", "start");
		FileLogger.i("game", "end");
		// With two arguments, the tag and message go to log.txt as tag:message lines.
		assertEquals("game:start\ngame:end\n", read(new File(FileLogger.SD_PATH, "log.txt")));

		new File(FileLogger.SD_PATH, "events.txt").delete();
		FileLogger.i("pair", "found", "events");
		FileLogger.i("turn", "passed", "events");
		// With a file name given, the tag, the message and a blank line go to that name plus .txt.
		assertEquals("pair\nfound\n\nturn\npassed\n\n", read(new File(FileLogger.SD_PATH, "events.txt")));

		File nested = new File(FileLogger.SD_PATH + "/logs/day", "events.txt");
		nested.delete();
		// An extra path argument places the file in that subfolder of SD_PATH.
		FileLogger.i("pair", "found", "/logs/day", "events");
		FileLogger.i("turn", "passed", "/logs/day", "events");
		assertEquals("pair\nfound\n\nturn\npassed\n\n", read(nested));
	}

	/** Waits for a copy to appear; copies run one after another in the background. */
	static File copied(String name) {
		File copy = new File(GetInternalData.toPath, name);
		AppTestBase.waitUntil(() -> copy.length() > 0);
		return copy;
	}

	@Test
	public void getInternalDataCopiesFilesAndDatabasesToTheStorageRoot() throws IOException {
		// The zero byte in the middle would show up if the copy were handled as text.
		byte[] data = { 1, 2, 3, 0, 4 };
		try (FileOutputStream out = context.openFileOutput("scores.bin", Context.MODE_PRIVATE)) {
			out.write(data);
		}
		File db = context.getDatabasePath("game.db");
		db.getParentFile().mkdirs();
		Files.write(db.toPath(), new byte[] { 9, 8, 7 });
		new File(GetInternalData.toPath, "scores.bin").delete();
		new File(GetInternalData.toPath, "game.db").delete();
		new File(GetInternalData.toPath, "missing.bin").delete();

		GetInternalData.getInternalFileData(context, "missing.bin");
		GetInternalData.getInternalFileData(context, "scores.bin");
		assertArrayEquals(data, Files.readAllBytes(copied("scores.bin").toPath()));
		// The missing file was queued first. Since copies run in order, its attempt is done by the
		// time scores.bin appears, so its absence here means no file was made.
		assertFalse(new File(GetInternalData.toPath, "missing.bin").exists());

		GetInternalData.getInternalDatabase(context, "game.db");
		assertArrayEquals(new byte[] { 9, 8, 7 }, Files.readAllBytes(copied("game.db").toPath()));
	}

	@Test
	public void getInternalPreferenceCopiesThePrefsFile() throws IOException {
		String name = context.getString(R.string.app_name);
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean(Constants.PREF_SOUND, false).commit();
		new File(GetInternalData.toPath, name + ".xml").delete();

		GetInternalData.getInternalPreference(context, name);
		// The preferences file is copied as Android wrote it, under its name plus .xml.
		assertTrue(read(copied(name + ".xml")).contains("<boolean name=\"pref_sound\" value=\"false\" />"));
	}
}
