/*
 * Two separate jobs share this class. An instance writes a raw stream to one new timestamped .264
 * file in a fixed Record folder under external storage: the constructor opens it, writeBytes
 * appends and counts bytes, and close ends it. The static methods keep line-based text files in
 * the app's private files folder: they append lines, read the whole file, the last line, or the
 * text after each line's first '&', and rewrite a file to drop or rename prefixed lines. Every
 * rewrite deletes and recreates the file while holding one static lock, and appendLine trims the
 * file first so it stays near a thousand lines.
 */
package com.megvii.cubelive.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RecordFileWriter {
    public static String alarmTag = "Alarm";
    public static String subTag = "SUB";

    public static String favoriteFile = "FAVO.txt";
    /**
     * Static and fair, so it serializes appends and rewrites from every caller in the process and
     * hands the lock to waiting threads in arrival order; the read-only methods never take it.
     */
    private static final Lock fileLock = new ReentrantLock(true);
    FileOutputStream outputStream = null;
    boolean opened = false;
    private String recordDir = "";

    /**
     * Counts only bytes from writes that did not throw; it is an int, so it wraps past about 2 GB.
     */
    int bytesWritten = 0;

    public int channel = 0;
    /**
     * The file always goes in the fixed Record folder; opened records whether it could be created
     * and opened, and writeBytes drops all data while opened is false.
     */
    public RecordFileWriter(String recordPath, int channel) {
        recordDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "megvii" + "/" + "Record" + "/";
        LogUtil.logInfoFor(RecordFileWriter.class, "filepath =" + recordDir);

        this.channel = channel;

        if (!openRecordFile(recordDir)) {
            LogUtil.logInfoFor(RecordFileWriter.class, "create file failed");
            opened = false;
            return;
        }
        opened = true;
    }

    private String buildFileName() {
        Calendar call = Calendar.getInstance();
        int year = call.get(Calendar.YEAR);
        int month = call.get(Calendar.MONTH) + 1;
        int day = call.get(Calendar.DAY_OF_MONTH);
        int hour = call.get(Calendar.HOUR_OF_DAY);
        int minute = call.get(Calendar.MINUTE);
        int second = call.get(Calendar.SECOND);
        // Month gets +1 because Calendar months start at 0, and the channel is shown 1-based, so
        // channel 0 ends the name in _CH01.264; every field is zero-padded so names sort by time.
        return String.format("REC_%04d%02d%02d_%02d%02d%02d_CH%02d.264", year, month, day, hour, minute, second, channel + 1);
    }

    /**
     * Keeps the line that was read when no further line follows it, so the result is null for an
     * empty file or one that cannot be opened; ensureFile creates a missing file first.
     */
    public static String readLastLine(Context context, String fileName) {
        ensureFile(context, fileName);

        String finalLine = null;
        Scanner read = null;
        try {
            read = new Scanner(new FileReader(new File(context.getFilesDir(), fileName)));
            while (read.hasNextLine()) {
                String in = read.nextLine();
                if (in == null) {
                    return finalLine;
                }
                if (!read.hasNextLine()) {
                    finalLine = in;
                }
            }
        } catch (FileNotFoundException e) {
            LogUtil.reportException(e);
        } finally {
            if (read != null) read.close();
        }

        return finalLine;
    }

    /**
     * Every line, including the last, comes back ending in a newline; on a read error an empty
     * string is returned.
     */
    public static String readAll(Context context, String fileName) {
        String result = "";
        ensureFile(context, fileName);

        File toRead = new File(context.getFilesDir(), fileName);

        FileReader fis = null;
        try {
            fis = new FileReader(toRead);
            BufferedReader reader = new BufferedReader(fis);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
            result = sb.toString();
            reader.close();
            fis.close();
        } catch (IOException e) {
            LogUtil.reportException(e);
        }

        return result;
    }

    public boolean openRecordFile(String recordPath) {
        File path = new File(recordPath);
        if (!path.exists()) path.mkdirs();

        // Names have one-second resolution, so opening twice for the same channel within one
        // second reuses the name, and FileOutputStream without append truncates that file.
        String fileLoc = recordPath + buildFileName();

        File recordFile = new File(fileLoc);

        if (!recordFile.exists()) {
            try {
                recordFile.createNewFile();
            } catch (IOException e) {
                LogUtil.reportException(e);
                return false;
            }
        }

        if (!path.exists())
            return false;

        try {
            outputStream = new FileOutputStream(fileLoc);
        } catch (FileNotFoundException e) {
            LogUtil.reportException(e);
            return false;
        }

        return !(outputStream == null);
    }

    public int getBytesWritten() {
        return bytesWritten;
    }

    /**
     * trimOldLines runs first and takes the lock on its own; the lock here covers only the append,
     * which uses a FileWriter in append mode so the new line goes at the end.
     */
    public static void appendLine(Context context, String fileName, String line) {
        // check it's length, which mustn't be too large
        trimOldLines(context, fileName);
        fileLock.lock();

        line += "\n";
        try {
            FileWriter writer = new FileWriter(new File(context.getFilesDir(), fileName), true);
            writer.write(line);
            writer.close();
        } catch (IOException e) {
            LogUtil.reportException(e);
        }
        fileLock.unlock();
    }

    public static List<String> readEntries(Context context, String fileName) {
        List<String> entries = new ArrayList<String>();

        File toRead = new File(context.getFilesDir(), fileName);

        // A missing or empty file yields an empty list and, unlike readAll and readLastLine, the
        // file is not created.
        if (toRead.exists()) {
            if (toRead.length() == 0) return entries;
        } else return entries;

        FileReader fis = null;
        try {
            fis = new FileReader(new File(context.getFilesDir(), fileName));
            BufferedReader reader = new BufferedReader(fis);
            String line = null;
            // Each entry is the text after the first '&'; a line without '&' gives indexOf -1, so
            // the whole line is kept. Example: SUB&cam1 becomes cam1.
            while ((line = reader.readLine()) != null) {
                // 过滤TAG标志
                entries.add(line.substring(line.indexOf("&") + 1, line.length()));
            }
            reader.close();
            fis.close();
        } catch (IOException e) {
            LogUtil.reportException(e);
        }

        return entries;
    }

    /**
     * Creates an empty file in the private files folder if none exists; a creation failure is only
     * reported.
     */
    public static void ensureFile(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                LogUtil.reportException(e);
            }
        }
    }

    public void writeBytes(byte[] buf, int len) {
        // Skips silently when the file never opened; a failed write is reported and is not
        // counted.
        if (!opened) return;
        try {
            outputStream.write(buf, 0, len);
            bytesWritten += len;
        } catch (IOException e) {
            LogUtil.reportException(e);
        }
    }

    public void close() {
        if (outputStream == null) return;
        try {
            outputStream.close();
        } catch (IOException e) {
            LogUtil.reportException(e);
        }
    }

    /**
     * Reads, filters, deletes and rewrites the file under the lock. Entries
     * left empty by split are written as nothing, so blank lines also disappear, and a missing
     * file reads as empty and is recreated empty. A prefix that ends in a newline matches only
     * the whole line before it.
     */
    public static void removeLinesWithPrefix(Context context, String fileName, String prefix) {
        String content = "";
        fileLock.lock();
        try {
            FileReader fis = new FileReader(new File(context.getFilesDir(), fileName));
            BufferedReader reader = new BufferedReader(fis);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (!(line + "\n").startsWith(prefix)) {
                    sb.append(line);
                    sb.append("\n");
                }
            }
            content = sb.toString();
            reader.close();
        } catch (IOException e) {
            LogUtil.reportException(e);
        }


        String arr[] = content.split("\n");
        File deleteFile = new File(context.getFilesDir(), fileName);
        deleteFile.delete();

        try {
            FileWriter writer = new FileWriter(new File(context.getFilesDir(), fileName), true);

            for (int i = 0; i < arr.length; ++i) {
                if (arr[i].length() == 0) {
                    writer.write("");
                    writer.flush();
                } else {
                    String temp = arr[i] + "\n";
                    writer.write(temp);
                    writer.flush();
                }
            }

            writer.close();
        } catch (IOException e) {
            LogUtil.reportException(e);
        }
        fileLock.unlock();
    }

    public static void replaceLinePrefix(Context context, String fileName, String before, String after) {
        String content = "";
        fileLock.lock();
        try {
            FileReader fis = new FileReader(new File(context.getFilesDir(), fileName));
            BufferedReader reader = new BufferedReader(fis);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(before)) {
                    // String.replace swaps every occurrence of before in a matching line, not only
                    // the leading one: with before A and after B, A&A1 becomes B&B1.
                    line = line.replace(before, after);
                }
                sb.append(line);
                sb.append("\n");
            }
            content = sb.toString();
            reader.close();
        } catch (IOException e) {
            LogUtil.reportException(e);
        }


        String arr[] = content.split("\n");
        File deleteFile = new File(context.getFilesDir(), fileName);
        deleteFile.delete();

        try {
            FileWriter writer = new FileWriter(new File(context.getFilesDir(), fileName), true);

            for (int i = 0; i < arr.length; ++i) {
                if (arr[i].length() == 0) {
                    writer.write("");
                    writer.flush();
                } else {
                    String temp = arr[i] + "\n";
                    writer.write(temp);
                    writer.flush();
                }
            }

            writer.close();
        } catch (IOException e) {
            LogUtil.reportException(e);
        }
        fileLock.unlock();
    }

    // Once the file holds more than 1000 lines, drop the oldest 300
    public static void trimOldLines(Context context, String fileName) {
        fileLock.lock();
        String content = readAll(context, fileName);

        String arr[] = content.split("\n");
        if (arr.length > 1000) {
            String arr2[] = new String[arr.length - 300];
            System.arraycopy(arr, 300, arr2, 0, arr2.length);

            // The lock, taken before the read above, also covers the delete and the rewrite.
            File deleteFile = new File(context.getFilesDir(), fileName);
            deleteFile.delete();

            try {
                FileWriter writer = new FileWriter(new File(context.getFilesDir(), fileName), true);

                for (int i = 0; i < arr2.length; ++i) {
                    if (arr2[i].length() == 0) {
                        writer.write("");
                        writer.flush();
                    } else {
                        String temp = arr2[i] + "\n";
                        writer.write(temp);
                        writer.flush();
                    }
                }

                writer.close();
            } catch (IOException e) {
                LogUtil.reportException(e);
            }
        }
        fileLock.unlock();
    }
}
