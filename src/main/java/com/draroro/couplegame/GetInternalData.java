/*
 * Each public method starts a one-shot AsyncTask that reads one private app file fully into memory
 * and then writes that buffer to a file of the same name at the root of external storage. The
 * three methods differ only in how they locate the source. App files come through openFileInput,
 * databases through getDatabasePath, and preferences from the shared_prefs folder under dataDir
 * with ".xml" appended. Errors are printed and swallowed, and the call returns before the copy
 * runs, so callers get no signal of success or failure.
 */
package com.draroro.couplegame;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

// Copies the app's internal files, databases and preferences to external storage.
public class GetInternalData {

	/**
	 * Evaluated once when the class loads; every copy lands directly in this directory, so an
	 * existing file with the same name there is replaced.
	 */
	final static String toPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	public static void getInternalFileData(final Context context, final String fileName) {
		class Task extends AsyncTask<Void, Void, Void> {
			protected Void doInBackground(Void... params) {
				FileInputStream fis = null;
				FileOutputStream fos = null;
				try {
					fis = context.openFileInput(fileName);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int c;
					// read() returns -1 at end of stream; the whole file is buffered before the
					// output file is opened, so a read failure creates no output file.
					while ((c = fis.read()) != -1) {
						baos.write(c);
					}
					fis.close();
					fos = new FileOutputStream(toPath + "/" + fileName);
					fos.write(baos.toByteArray());
					baos.close();
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (fis != null)  fis.close();
						if (fos != null)  fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
		}
		Task t = new Task();
		// execute runs doInBackground off the calling thread, so this method returns immediately.
		t.execute();
	}

	public static void getInternalDatabase(final Context context, final String dbName) {
		class Task extends AsyncTask<Void, Void, Void> {
			protected Void doInBackground(Void... params) {
				FileInputStream fis = null;
				ByteArrayOutputStream baos = null;
				FileOutputStream fos = null;
				try {
					// getDatabasePath only builds a path; a missing database surfaces as
					// FileNotFoundException when the stream is opened on the next line.
					File db = context.getDatabasePath(dbName);
					fis = new FileInputStream(db);
					baos = new ByteArrayOutputStream();
					int c;
					while ((c = fis.read()) != -1) {
						baos.write(c);
					}
					fos = new FileOutputStream(toPath + "/" + dbName);
					fos.write(baos.toByteArray());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (fis != null) fis.close();
						if (baos != null) baos.close();
						if (fos != null) fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}		
		}
		Task t = new Task();
		t.execute();
	}

	public static void getInternalPreference(final Context context, final String prefName) {
		class Task extends AsyncTask<Void, Void, Void> {
			protected Void doInBackground(Void... params) {
				FileInputStream fis = null;
				ByteArrayOutputStream baos = null;
				FileOutputStream fos = null;
				try {
					// prefName is given without extension, e.g. "settings" reads
					// dataDir/shared_prefs/settings.xml and writes toPath/settings.xml.
					File pref = new File(context.getApplicationInfo().dataDir + "/shared_prefs/" + prefName + ".xml");
					fis = new FileInputStream(pref);
					baos = new ByteArrayOutputStream();
					int c;
					while ((c = fis.read()) != -1) {
						baos.write(c);
					}
					fos = new FileOutputStream(toPath + "/" + prefName + ".xml");
					fos.write(baos.toByteArray());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (fis != null) fis.close();
						if (baos != null) baos.close();
						if (fos != null) fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}		
		}
		Task t = new Task();
		t.execute();
	}

}
