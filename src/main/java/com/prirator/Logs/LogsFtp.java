/*
 * Uploads finished daily log files from the app's external files directory to an FTP server, and
 * deletes each file once its transfer completes. uploadLogs checks an encrypted "logs enabled"
 * flag in the "TePref" preferences, copies the directory listing into the files field, and starts
 * a SendData task. That task's background thread walks the listing, keeps only files whose name
 * starts with a day stamp earlier than today, and uploads them one at a time, each over a fresh
 * connection. An aborted or failed upload leaves the file in place, so a later uploadLogs call
 * retries it.
 */
package com.prirator.Logs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.prirator.Encryption.Encryption;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class LogsFtp {

    private static final String FTP_HOST = "203.0.113.10";
    private static final String FTP_DIR = "/logsMobile/";
    private static final String FTP_USER = "FTP_USER_PLACEHOLDER";
    private static final String FTP_PASS = "FTP_PASSWORD_PLACEHOLDER";

    private Encryption encryption;
    private Context context;
    private File[] files;

    /**
     * LogsWriter reads the same preference key, so one switch controls both writing and uploading.
     */
    public final String SAVED_LOGS_STATE = "logsstate";

    private SharedPreferences sp = null;
    private SendData sendData = null;

    public LogsFtp(Context context){
        encryption = Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", new byte[16]);
        this.sendData = new SendData();
        this.context = context;
    }

    public void uploadLogs(){
        // Only a decrypted flag value of exactly "True" enables uploading; any other value leaves
        // the logs untouched.
        if(readLogsState().equals("True")) {
            files = getAllLogs();
            // files is written here on the calling thread and read later by
            // SendData.doInBackground, so it must be set before execute is called.
            if (files != null && files.length != 0) {
                new SendData().execute();
            }
        }
    }

    private String readLogsState() {
        sp = context.getSharedPreferences("TePref", Context.MODE_PRIVATE);
        // Both the key and the stored value are kept encrypted, so the lookup encrypts the key
        // first and then decrypts the result.
        String logsState = sp.getString(encryption.encryptOrNull(SAVED_LOGS_STATE), encryption.encryptOrNull(""));
        return encryption.decryptOrNull(logsState);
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
     * Tries up to three deletions, each only if the file still exists: the plain path, then the
     * canonical path, then the Context private-file API by bare name.
     */
    private void deleteFile(File file){
        if (file != null) {
            file.delete();
            if (file.exists()) {
                try {
                    file.getCanonicalFile().delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (file.exists()) {
                    context.deleteFile(file.getName());
                }
            }
        }
    }

    /**
     * Both dates are parsed with the same day-only pattern, so the time of day is dropped. Today's
     * log, which LogsWriter is still appending to, never qualifies; only strictly earlier days
     * return true. A stamp that fails to parse returns false, and that file is skipped.
     */
    private boolean isLogReadyForUpload(String fileDate){
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        SimpleDateFormat currentDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        String currentFormatDate = currentDateFormat.format(new Date());
        Date currentDate;
        Date logDate;
        try {
            // Formatting and then reparsing the current time cuts it to midnight, so it compares
            // with the file stamp at day granularity.
            currentDate = dateFormat.parse(currentFormatDate);
            logDate = dateFormat.parse(fileDate);
            if(Objects.requireNonNull(currentDate).after(logDate))
                return true;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on the SendData worker thread; each file gets its own connect, login and disconnect.
     */
    private void upload(final File file){
        final FTPClient client = new FTPClient();
        try {
            // System properties can override the host and port; otherwise the FTP_HOST constant
            // and port 21 are used.
            client.connect(System.getProperty("prirator.ftp.host", FTP_HOST), Integer.getInteger("prirator.ftp.port", 21));
            client.login(FTP_USER, FTP_PASS);
            // Binary transfer mode
            client.setType(FTPClient.TYPE_BINARY);
            client.changeDirectory(FTP_DIR);
            // The upload call runs the whole transfer and reports through this listener before it
            // returns, so the disconnect below only runs afterwards.
            client.upload(file, new FTPDataTransferListener() {
                public void started() {
                    Log.e("STARTED UPLOAD", " !!!!!");
                    // Transfer started
                }
                public void transferred(int length) {
                    // Yet other length bytes has been transferred since the last time this
                    // method was called
                    Log.e("TRANSFERED", " transferred ..." + length);
                }
                public void completed() {
                    Log.e("COMPLETED UPLOAD", " !!!!!");
                    // The local file is removed only after a completed transfer; an aborted or
                    // failed transfer keeps it for the next run.
                    deleteFile(file);
                    // Transfer completed
                }
                public void aborted() {
                    Log.e("ABORTED UPLOAD", " !!!!!");
                    // Transfer aborted
                }
                public void failed() {
                    Log.e("FAILED UPLOAD", " !!!!!");
                    // Transfer failed
                }
            });
            client.disconnect(true);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Closes the connection even when login, the directory change or the transfer
                // threw partway through.
                client.disconnect(true);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    private class SendData extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("LOAD", "START");
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each name is expected to start with the ten-character dd-MM-yyyy stamp that
            // LogsWriter puts at the front.
            for (File file : files) {
                if(isLogReadyForUpload(file.getName().substring(0, 10))) {
                    upload(file);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            Log.e("LOAD", "FINISH");
        }
    }

}
