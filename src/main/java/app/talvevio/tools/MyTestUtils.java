/*
 * Appends one line of debug text to a file in an app folder under external storage, with two
 * methods writing to two separate files. Each call rebuilds the path, creates the folder if it is
 * absent, opens the file in append mode, then writes and closes it, so no handle stays open
 * between calls.
 */
package app.talvevio.tools;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/***
 * class for experiment logging while debug etc
 */
public class MyTestUtils {

    public static final String FSTORAGE_DIR = "/Android/data/app.talvevio/";  // path for log file
    public static final String LFNAME = "kc_log.txt";  // log file name
    public static final String SMS_COMMANDS_LOG = "sms_log.txt";  // log file name

    public static void saveLogDataInFile(boolean setDate, String log) {
        // With setDate, the line starts with a US-locale stamp: month abbreviation, day, then
        // 24-hour time with seconds, ending in a colon. Without setDate, the line still starts
        // with one space.
        log = (setDate ? new SimpleDateFormat("MMMdd,HHmmss:", Locale.US).format(new Date()) : "") + " " + log;
        try {
            File mFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + FSTORAGE_DIR);
            if (!mFile.exists()) {
                mFile.mkdirs();
            }
            String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + FSTORAGE_DIR +LFNAME;
            File f = new File(fileName);
            // The true flag appends rather than overwrites, so the file grows across calls.
            FileWriter mFileWriter = new FileWriter(f, true);
            mFileWriter.append(log + "\n");
            mFileWriter.flush();
            mFileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveSmsLogInFile(boolean setDate, String log) {
        log = (setDate ? new SimpleDateFormat("MMMdd,HHmmss:", Locale.US).format(new Date()) : "") + " " + log;
        try {
            File mFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + FSTORAGE_DIR);
            if (!mFile.exists()) {
                mFile.mkdirs();
            }
            String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + FSTORAGE_DIR +SMS_COMMANDS_LOG;
            File f = new File(fileName);
            FileWriter mFileWriter = new FileWriter(f, true);
            mFileWriter.append(log + "\n");
            mFileWriter.flush();
            mFileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
