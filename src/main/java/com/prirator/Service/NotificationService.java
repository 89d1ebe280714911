/*
 * Watches posted notifications and, for each app on a stored list of locked apps, broadcasts that
 * package name under the "com.prirator.NOTIFICATION_LISTENER_SERVICE" action and cancels the
 * notification. The locked list is read again from encrypted SharedPreferences on every
 * notification, so changes to it take effect without restarting the service. onCreate sets up the
 * encryption helper and registers a receiver for that same action, and onDestroy unregisters it.
 */
package com.prirator.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.google.gson.Gson;
import com.prirator.Encryption.Encryption;

import java.util.ArrayList;

public class NotificationService extends NotificationListenerService {
    public final String SAVED_APPS_TO_LOCK = "apps";
    private SharedPreferences sp;
    private Encryption encryption;
    /**
     * Gson deserializes the stored JSON into this class, with name and pass as parallel lists;
     * only name is read here.
     */
    public class AppItemList {
        private ArrayList<String> name;
        private ArrayList<String> pass;
        private AppItemList() {
            this.name = new ArrayList<>();
            this.pass = new ArrayList<>();
        }
        public ArrayList<String> getName() {
            return name;
        }
        public ArrayList<String> getPass() {
            return pass;
        }
    }
    private AppItemList appItemList;
    private NotificationServiceReceiver mReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any notification arrives, because readAppsToLock uses this helper to
        // build the preference key and decrypt its value.
        this.encryption = Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", new byte[16]);
        this.mReceiver = new NotificationServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.prirator.NOTIFICATION_LISTENER_SERVICE");
        registerReceiver(this.mReceiver, filter);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        this.appItemList = this.readAppsToLock();
        // The loop does not stop at a match, so a package listed twice is broadcast and cancelled
        // twice.
        for (int i = 0; i < this.appItemList.getName().size(); i++) {
            if (this.appItemList.getName().get(i).equals(sbn.getPackageName())) {
                Intent intent = new Intent("com.prirator.NOTIFICATION_LISTENER_SERVICE");
                intent.putExtra("notification_event", sbn.getPackageName());
                this.sendBroadcast(intent);
                this.cancelNotification(sbn.getKey());
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.mReceiver);
    }

    public AppItemList readAppsToLock() {
        // The lookup key is the encrypted form of "apps", and a missing entry falls back to an
        // encrypted default. When the decrypted text is empty the method returns a new empty list,
        // so nothing gets blocked.
        this.sp = getSharedPreferences("TePref", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String key = this.encryption.encryptOrNull(SAVED_APPS_TO_LOCK);
        String spEncrypted = this.sp.getString(key, this.encryption.encryptOrNull(""));
        String spDecrypted = this.encryption.decryptOrNull(spEncrypted);

        if (!spDecrypted.isEmpty()) {
            return gson.fromJson(spDecrypted, AppItemList.class);
        } else {
            return new AppItemList();
        }
    }

    class NotificationServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }
}
