/*
 * Appends timestamped lines to one log file per day in the app's external files directory, but
 * only when an encrypted "logs enabled" flag in the "TePref" preferences is "True". writeLog lists
 * the directory, finds the file whose name starts with today's dd-MM-yyyy stamp and appends to it.
 * If no such file exists, it starts a new one named from the date and device build fields and
 * writes the stored phone data line first. LogsFtp later uses the date prefix in the name to
 * decide which files are old enough to upload. Other encrypted preference values are read the same
 * way.
 */
package com.prirator.Logs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.prirator.Encryption.Encryption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogsWriter {

    private Context context;
    private Encryption encryption;
    private LogsFtp logsFtp;

    private final String SAVED_PHONE_DATA = "phone_data";
    public final String SAVED_LOGS_STATE = "logsstate";

    private SharedPreferences sp = null;
    /**
     * Read once in the constructor, so later changes to the stored phone data don't reach this
     * instance.
     */
    private String phoneData = "";

    public LogsWriter(Context context){
        this.context = context;
        this.encryption = Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", new byte[16]);
        this.phoneData = readPhoneData();
        this.logsFtp = new LogsFtp(this.context);
    }

    private String readPhoneData(){
        sp = context.getSharedPreferences("TePref", Context.MODE_PRIVATE);
        String data = sp.getString(encryption.encryptOrNull(SAVED_PHONE_DATA), encryption.encryptOrNull(""));
        Log.i("Shared FirstStart state", encryption.decryptOrNull(data));
        return encryption.decryptOrNull(data);
    }

    private String readLogsState() {
        sp = context.getSharedPreferences("TePref", Context.MODE_PRIVATE);
        String logsState = sp.getString(encryption.encryptOrNull(SAVED_LOGS_STATE), encryption.encryptOrNull(""));
        return encryption.decryptOrNull(logsState);
    }

    final String SAVED_FIRST_LAUNCH = "first_launch";

    public String readFirstLaunchState() {
        sp = context.getSharedPreferences("TePref", Context.MODE_PRIVATE);
        String firstLaunch = sp.getString(encryption.encryptOrNull(SAVED_FIRST_LAUNCH), encryption.encryptOrNull(""));
        Log.i("Shared FirstStart state", encryption.decryptOrNull(firstLaunch));
        return encryption.decryptOrNull(firstLaunch);
    }

    /**
     * Each line has the form "HH:mm:ss | text" followed by CRLF. Example: a call at 14:03:07 with
     * "scan ok" appends "14:03:07 | scan ok" to today's file.
     */
    public void writeLog(String logcontent) {
        if(readLogsState().equals("True")) {
            File[] logs = getAllLogs();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            String logTime = simpleDateFormat.format(new Date());
            if (isTodayLogExist(logs)) {
                if (getTodayLogFileName(logs).length() != 0) {
                    Log.e("LOG CONTENT", logTime + " | " + logcontent);
                    writeToFile(logTime + " | " + logcontent, getTodayLogFileName(logs), context);
                } else {
                    // A new day's file always opens with the phone data line and then the message.
                    // Both calls resolve to the same name because it depends only on the date and
                    // the build fields.
                    writeToFile(logTime + " | " + phoneData, createLogfileName(), context);
                    writeToFile(logTime + " | " + logcontent, createLogfileName(), context);
                }
            } else {
                writeToFile(logTime + " | " + phoneData, createLogfileName(), context);
                writeToFile(logTime + " | " + logcontent, createLogfileName(), context);
            }
        }
    }

    /**
     * Opens the file in append mode, so an existing file grows and a missing one is created; on a
     * write failure the error is logged and the line is lost.
     */
    private void writeToFile(String data, String filename, Context context) {
       try {
            File path = context.getExternalFilesDir(null);
            File file = new File(path, filename);
            // Append to the existing file (or create it)
            FileOutputStream stream = new FileOutputStream(file, true);
            try {
                // Converts the text with the platform default charset.
                stream.write(data.getBytes());
                stream.write("\r\n".getBytes());
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    private File[] getAllLogs(){
        File logsDir = context.getExternalFilesDir(null);
        File[] logs = {};
        if ( logsDir != null) {
            logs = logsDir.listFiles();
        }
        return logs;
    }

    /**
     * Example shape: "dd-MM-yyyy_<Build.ID>_<MODEL>_<BRAND>.txt"; the first ten characters are the
     * date that the lookups below compare against.
     */
    private String createLogfileName(){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        String logDate = simpleDateFormat.format(new Date());
        String logName = logDate + "_" + android.os.Build.ID + "_" + android.os.Build.MODEL + "_" + android.os.Build.BRAND + ".txt";
        return logName;
    }

    private boolean isTodayLogExist(File[] logs) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        String logDate = simpleDateFormat.format(new Date());
        boolean isTodayLogExist = false;
        for (File temp : logs) {
            // Assumes every file in the directory has a name at least ten characters long.
            if (logDate.equals(temp.getName().substring(0, 10))) {
                isTodayLogExist = true;
                break;
            }
        }
        return isTodayLogExist;
    }

    /**
     * Returns the first match in listing order, or an empty string when no file matches today's
     * stamp.
     */
    private String getTodayLogFileName(File[] logs) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        String logDate = simpleDateFormat.format(new Date());
        String todayLogName = "";
        for (File temp : logs) {
            if (logDate.equals(temp.getName().substring(0, 10))) {
                todayLogName = temp.getName();
                break;
            }
        }
        return todayLogName;
    }

}
