/*
 * Hosts every screen in one fragment container and holds, in public fields, the state the
 * fragments share. onCreate first records the device description once, starts logging and applies
 * any stored language. It then hides the bottom navigation while a background thread gathers the
 * launcher apps and prepares face recognition. Back on the UI thread, it shows the navigation and
 * the main fragment. Fragments change screens through the load methods, which replace the
 * container and push onto the back stack. Settings go through paired read and save methods over
 * one preferences file where both name and value are encrypted, and the app and account lists are
 * stored there as Gson JSON.
 */
package com.prirator.Activities;

import android.Manifest;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.prirator.Accounts.AccountsList;
import com.prirator.AppLock.AppItemList;
import com.prirator.AppLock.AppLockItem;
import com.prirator.Encryption.Encryption;
import com.prirator.Fragments.AccessibilityTutorialFragment;
import com.prirator.Fragments.AccountsFragment;
import com.prirator.Fragments.AddAppsFragment;
import com.prirator.Fragments.ApplicationFragment;
import com.prirator.Fragments.BrightnessTutorialFragment;
import com.prirator.Fragments.DoubleAuthenticationFragment;
import com.prirator.Fragments.LoaderFragment;
import com.prirator.Fragments.NotificationProtectionTutorialFragment;
import com.prirator.Fragments.PasswordLockFragment;
import com.prirator.Fragments.ProtectAppsDialogFragment;
import com.prirator.Fragments.ProtectAppsFragment;
import com.prirator.Fragments.ServiceRecoveryTutorialFragment;
import com.prirator.Fragments.SetPasswordFragment;
import com.prirator.Fragments.SetPasswordTutorialFragment;
import com.prirator.Fragments.SettingsFragment;
import com.prirator.Fragments.TakePhotosFragment;
import com.prirator.Logs.LogsFtp;
import com.prirator.Logs.LogsWriter;
import com.prirator.R;
import com.prirator.Recognition.Constants;
import com.prirator.Recognition.DlibRecognition;
import com.prirator.ViewHolder.DataService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's start and the host of every fragment. It loads the installed apps and the face model
 * in the background, keeps the stored settings, and switches the screens.
 */
public class ApplicationActivity extends AppCompatActivity {
    /**
     * Filled by the background thread in onCreate with one unchecked entry per launcher activity,
     * so a package with two launcher activities appears twice.
     */
    public List<AppLockItem> appList = new ArrayList<>();
    public LogsWriter logsWriter;
    public DlibRecognition mDlib;
    public FirebaseAnalytics mFirebaseAnalytics;
    public BottomNavigationView bottomNavigationView;

    /**
     * Holds what mDlib.initService() returned, while isDlibLoaded only records that the call has
     * finished, whatever it returned.
     */
    public boolean isTrainedFaceLoaded = false;
    public boolean isDlibLoaded = false;
    /**
     * True until the background load has finished; the navigation stays hidden meanwhile.
     */
    public boolean dataIsLoading = true;
    /**
     * True at the start and again whenever the app comes back to the front, so that the password
     * lock shows over whatever screen is in front.
     */
    public boolean isNeedLock = true;
    /**
     * Set to true each time the accounts tab is picked, just before AccountsFragment loads.
     */
    public boolean isAccFragmentNeedLock = false;
    public boolean isFaceTraining = false;
    public boolean serviceRecoveryShown = false;
    public boolean isBrightnessTutShown = false;

    /**
     * Listeners handed to DoubleAuthenticationFragment and ProtectAppsDialogFragment, which read
     * them from here.
     */
    public DoubleAuthenticationFragment.DoubleAuthenticationListener doubleAuthenticationListener;
    public ProtectAppsDialogFragment.ProtectAppsDialogListener protectAppsDialogListener;

    /**
     * Plain key names; read and save pass them through encryptOrNull before they are used as
     * preference keys.
     */
    private final String SAVED_PASSWORD = "password";
    private final String SAVED_LANGUAGE = "language";
    private final String SAVED_LOGS_STATE = "logsstate";
    private final String SAVED_FIRST_LAUNCH = "first_launch";
    private final String SAVED_PHONE_DATA = "phone_data";
    private final String SAVED_DEVICE_NEED_LOCK = "device_need_lock";
    private final String SAVED_RECENTS_PROTECTION = "recents_protection";
    private final String SAVED_NOTIFICATION_STATE = "notification_state";
    private final String SAVED_TIME_FOR_PROTECT = "time_for_protect";
    private final String SAVED_APPS_NEED_UPDATE = "apps_need_update";
    private final String SAVED_ACCOUNTS_NEED_UPDATE = "accounts_need_update";
    private final String SAVED_FACE_MODEL_UPDATE = "face_model_update";
    private final String SAVED_FIRST_LAUNCH_FACE = "first_launch_face";
    private final String SAVED_RECOVERY_STATE = "recovery_state";
    private final String SAVED_APPS_TO_LOCK = "apps";
    private final String SAVED_ACCOUNTS = "accounts";

    /**
     * The one Encryption instance behind read and save, so a value saved through it is read back
     * through the same key and salt.
     */
    private Encryption encryption = Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", new byte[16]);

    /**
     * Makers' battery and auto-start settings screens. Only those that resolve on the phone are
     * used.
     */
    private static final Intent[] POWER_SAVER_INTENTS = {
            new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")),
            new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),
            new Intent().setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")),
            new Intent().setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")),
            new Intent().setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"))
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Constants.getInstance().setContext(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Written only while nothing is stored, so after a system update the stored text keeps the
        // release it was first written with.
        if (readPhoneData().length() == 0) {
            save(SAVED_PHONE_DATA, Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
        }
        logsWriter = new LogsWriter(this);
        new LogsFtp(this).uploadLogs();
        mDlib = new DlibRecognition(this);

        // Applied before setContentView so that the layout inflates with strings from the stored
        // language's resources.
        if (readLanguage().length() != 0) {
            setAppLocale(readLanguage());
        }
        setContentView(R.layout.activity_application);
        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        // The main and apps items each load a fresh fragment; any other item is taken as the
        // accounts tab. Every tap adds a back-stack entry through loadFragment.
        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                if (item.getItemId() == R.id.navigation_main) {
                    loadFragment(ApplicationFragment.newInstance());
                } else if (item.getItemId() == R.id.navigation_apps) {
                    loadFragment(ProtectAppsFragment.newInstance());
                } else {
                    isAccFragmentNeedLock = true;
                    loadFragment(AccountsFragment.newInstance());
                }
                return true;
            }
        });
        // Kept hidden until the background load finishes, so no tab can open before the app list
        // and the face data are ready.
        setNavigationVisibility(false);

        // Installed apps, stored face photos and the face model are loaded off the UI thread.
        // The main screen shows once all of them are in.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only activities with ACTION_MAIN and CATEGORY_LAUNCHER are listed, so apps
                // without a launcher entry never reach appList.
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                PackageManager pm = getPackageManager();
                for (ResolveInfo info : pm.queryIntentActivities(mainIntent, 0)) {
                    appList.add(new AppLockItem(info.loadLabel(pm).toString(), info.activityInfo.packageName, info.loadIcon(pm), false));
                }
                DataService.getInstance().loadFromStorage("User");
                // isDlibLoaded is set only after initService returns, so code that sees it true
                // can rely on isTrainedFaceLoaded already holding the result.
                isTrainedFaceLoaded = mDlib.initService();
                isDlibLoaded = true;
                // Views may only be changed on the UI thread, so the reveal of the navigation and
                // the first screen is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dataIsLoading = false;
                        setNavigationVisibility(true);
                        // This first screen replaces the container without going on the back
                        // stack, so Back from it does not pop to an empty container.
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container, ApplicationFragment.newInstance()).commit();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isNeedLock = true;
        // ApplicationFragment locks itself after the load; once loaded, any screen is covered here.
        if (!dataIsLoading && readPassword().length() != 0 && !(getFragmentManager().findFragmentById(R.id.fragment_container) instanceof PasswordLockFragment)) {
            loadPasswordLockFragment();
        }
    }

    public void setNavigationVisibility(boolean visible) {
        bottomNavigationView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the fragment in the container and puts it on the back stack.
     */
    private void loadFragment(Fragment fragment) {
        // Because every screen is pushed this way, backToLastFragment pops one entry and the
        // previous screen comes back.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
    }

    /**
     * Passes a single string argument under the given key; the set-password and dialog loaders
     * below use the keys "packageName" and "sourcePage".
     */
    private void loadFragment(Fragment fragment, String key, String value) {
        Bundle args = new Bundle();
        args.putString(key, value);
        fragment.setArguments(args);
        loadFragment(fragment);
    }

    public void backToLastFragment() {
        getFragmentManager().popBackStack();
    }

    public void loadSettingsFragment() {
        loadFragment(SettingsFragment.newInstance());
    }

    public void loadTakePhotosFragment() {
        loadFragment(TakePhotosFragment.newInstance());
    }

    public void loadPasswordLockFragment() {
        loadFragment(PasswordLockFragment.newInstance());
    }

    public void loadAddAppsFragment() {
        loadFragment(AddAppsFragment.newInstance());
    }

    public void loadAccessibilityTutorialFragment() {
        loadFragment(AccessibilityTutorialFragment.newInstance());
    }

    public void loadServiceRecoveryTutorialFragment() {
        loadFragment(ServiceRecoveryTutorialFragment.newInstance());
    }

    public void loadBrightnessTutorialFragment() {
        loadFragment(BrightnessTutorialFragment.newInstance());
    }

    public void loadNotificationProtectionTutorialFragment() {
        loadFragment(NotificationProtectionTutorialFragment.newInstance());
    }

    public void loadLoaderFragment() {
        loadFragment(LoaderFragment.newInstance());
    }

    public void loadSetPasswordFragment(String packageName) {
        loadFragment(SetPasswordFragment.newInstance(), "packageName", packageName);
    }

    public void loadSetPasswordTutorialFragment(String sourcePage) {
        loadFragment(SetPasswordTutorialFragment.newInstance(), "sourcePage", sourcePage);
    }

    public void loadDoubleAuthenticationFragment(DoubleAuthenticationFragment.DoubleAuthenticationListener listener, String packageName) {
        // The listener cannot travel in the string arguments, so it is kept on the activity for
        // the fragment to read. It stays set until the next call replaces it.
        doubleAuthenticationListener = listener;
        loadFragment(new DoubleAuthenticationFragment(), "packageName", packageName);
    }

    public void loadProtectAppDialogFragment(ProtectAppsDialogFragment.ProtectAppsDialogListener listener, String sourcePage) {
        // Kept here for the same reason as doubleAuthenticationListener, and overwritten by each
        // later call.
        protectAppsDialogListener = listener;
        loadFragment(new ProtectAppsDialogFragment(), "sourcePage", sourcePage);
    }

    /**
     * Changes the configuration of the resources this activity reads, so only text loaded after
     * the call uses the new language.
     */
    public void setAppLocale(String lang) {
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        conf.setLocale(new Locale(lang));
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    /**
     * Answers whether CAMERA is granted, and asks for it when it is not.
     */
    public boolean checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Request code 1; the user's answer arrives later, so a false here means the caller has to
        // check again once the user has answered.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        return false;
    }

    /**
     * Whether ProtectAccessibilityService is among the accessibility services turned on in the
     * system settings.
     */
    public boolean isAccessibilityEnabled() {
        // The setting is a colon-separated list of flattened component names, for example
        // "pkgA/.SvcA:pkgB/pkgB.SvcB". Each entry is unflattened and compared, so both the short
        // form and the full class name match.
        String services = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // Null when no accessibility service has ever been turned on; this counts as not enabled.
        if (services == null) return false;
        ComponentName service = new ComponentName(getPackageName(), "com.prirator.Service.ProtectAccessibilityService");
        for (String name : services.split(":")) {
            if (service.equals(ComponentName.unflattenFromString(name))) return true;
        }
        return false;
    }

    public void loadAccessibilitySettings() {
        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    /**
     * Whether one of the makers' battery or auto-start screens exists on this phone.
     */
    public boolean checkPowerSaverIntent(Context context) {
        return findPowerSaverIntent(context) != null;
    }

    /**
     * Opens the first of the makers' battery or auto-start screens that exists on this phone.
     */
    public void startPowerSaverIntent(Context context) {
        Intent intent = findPowerSaverIntent(context);
        if (intent != null) context.startActivity(intent);
    }

    /**
     * resolveActivity returns null when no installed activity matches, so components from makers
     * absent on this phone are skipped. Null overall means none of them exist here.
     */
    private Intent findPowerSaverIntent(Context context) {
        for (Intent intent : POWER_SAVER_INTENTS) {
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) return intent;
        }
        return null;
    }

    /**
     * Stored values are in "TePref", name and value both encrypted. A missing value reads as "".
     */
    private String read(String name) {
        SharedPreferences sp = getSharedPreferences("TePref", Context.MODE_PRIVATE);
        // The default and a stored value both go through decryptOrNull, so a missing name needs no
        // separate branch.
        return encryption.decryptOrNull(sp.getString(encryption.encryptOrNull(name), encryption.encryptOrNull("")));
    }

    private void save(String name, String value) {
        SharedPreferences sp = getSharedPreferences("TePref", Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so a read right after a save already sees the new value.
        sp.edit().putString(encryption.encryptOrNull(name), encryption.encryptOrNull(value)).apply();
    }

    public String readPassword() { return read(SAVED_PASSWORD); }
    public void savePassword(String value) { save(SAVED_PASSWORD, value); }

    public String readLanguage() { return read(SAVED_LANGUAGE); }
    public void saveLanguage(String value) { save(SAVED_LANGUAGE, value); }

    public String readLogsState() { return read(SAVED_LOGS_STATE); }
    public void saveLogsState(String value) { save(SAVED_LOGS_STATE, value); }

    public String readFirstLaunchState() { return read(SAVED_FIRST_LAUNCH); }
    public void saveFirstLaunchState(String value) { save(SAVED_FIRST_LAUNCH, value); }

    /**
     * Has no public saver; only onCreate writes this value, and only while it is empty.
     */
    public String readPhoneData() { return read(SAVED_PHONE_DATA); }

    public String readDeviceNeedLockState() { return read(SAVED_DEVICE_NEED_LOCK); }
    public void saveDeviceNeedLockState(String value) { save(SAVED_DEVICE_NEED_LOCK, value); }

    public String readRecentsProtectionState() { return read(SAVED_RECENTS_PROTECTION); }
    public void saveRecentsProtectionState(String value) { save(SAVED_RECENTS_PROTECTION, value); }

    public String readNotificationState() { return read(SAVED_NOTIFICATION_STATE); }
    public void saveNotificationState(String value) { save(SAVED_NOTIFICATION_STATE, value); }

    public String readTimeForProtect() { return read(SAVED_TIME_FOR_PROTECT); }
    public void saveTimeForProtect(String value) { save(SAVED_TIME_FOR_PROTECT, value); }

    public void saveAppsNeedUpdate(String value) { save(SAVED_APPS_NEED_UPDATE, value); }

    public void saveAccountsNeedUpdate(String value) { save(SAVED_ACCOUNTS_NEED_UPDATE, value); }

    public void saveFaceModelUpdateState(String value) { save(SAVED_FACE_MODEL_UPDATE, value); }

    public void saveFirstLaunchFace(String value) { save(SAVED_FIRST_LAUNCH_FACE, value); }

    public void saveRecoveryState(String value) { save(SAVED_RECOVERY_STATE, value); }

    /**
     * The stored locked apps, or the in-memory list when none are stored.
     */
    public AppItemList readAppsToLock() {
        // When JSON is stored, Gson builds a new AppItemList instead of filling the singleton.
        // Changes to the returned object therefore reach AppItemList.getInstance() only if the
        // caller copies them in, for example through setData.
        String json = read(SAVED_APPS_TO_LOCK);
        if (json.length() == 0) return AppItemList.getInstance();
        return new Gson().fromJson(json, AppItemList.class);
    }

    /**
     * Gson writes the list's fields name and pass, which is the shape readAppsToLock parses back.
     */
    public void saveAppsToLock(AppItemList appItemList) { save(SAVED_APPS_TO_LOCK, new Gson().toJson(appItemList)); }

    /**
     * The stored accounts, or the in-memory list when none are stored.
     */
    public AccountsList readAccounts() {
        // As with readAppsToLock, stored JSON yields a new AccountsList, separate from
        // AccountsList.getInstance().
        String json = read(SAVED_ACCOUNTS);
        if (json.length() == 0) return AccountsList.getInstance();
        return new Gson().fromJson(json, AccountsList.class);
    }

    public void saveAccounts(AccountsList accountsList) { save(SAVED_ACCOUNTS, new Gson().toJson(accountsList)); }
}
