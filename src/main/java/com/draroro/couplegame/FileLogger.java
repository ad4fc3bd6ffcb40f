/*
 * Appends text entries to .txt files under the external storage root, opening, writing, flushing
 * and closing a FileWriter on every call. The overloads differ in target and layout. The first
 * writes tag:message lines to log.txt. The other two write to a named file, optionally in a
 * subfolder, with tag and message on separate lines followed by a blank line. Any IOException is
 * printed and swallowed.
 */
package com.draroro.couplegame;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLogger {
    public static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static void i(String tag, String message) {
        try {
            File saveLog = new File(SD_PATH, "log.txt");
            if (!saveLog.exists())
                saveLog.createNewFile();

            // true opens the file in append mode, so entries pile up across calls and runs.
            FileWriter fw = new FileWriter(saveLog, true);
            fw.write(tag + ":" + message + "\n");
            fw.flush();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void i(String tag, String message, String fileName) {
        try {
            File saveLog = new File(SD_PATH, fileName+ ".txt");
            if (!saveLog.exists())
                saveLog.createNewFile();

            FileWriter fw = new FileWriter(saveLog, true);
            fw.write(tag + "\n" + message + "\n\n");
            fw.flush();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void i(String tag, String message, String path,
                         String fileName) {
        try {
            // path is joined to SD_PATH with no separator, so it should begin with one, e.g.
            // "/logs".
            File saveDir = new File(SD_PATH + path);

            if (!saveDir.exists())
                saveDir.mkdirs();

            File saveLog = new File(saveDir, fileName+ ".txt");
            if (!saveLog.exists())
                saveLog.createNewFile();

            FileWriter fw = new FileWriter(saveLog, true);
            fw.write(tag + "\n" + message+ "\n\n");
            fw.flush();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
