package com.prirator.Service;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.prirator.Activities.ProtectNotificationActivity;
import com.prirator.AppLock.AppItemList;
import com.prirator.Camera.CameraHelper;
import com.prirator.Encryption.Encryption;
import com.prirator.Recognition.DlibRecognition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Locks protected apps behind ProtectNotificationActivity (PIN or face) and keeps and fills site
 * logins in the browsers BrowserDictionary knows.
 */
public class ProtectAccessibilityService extends AccessibilityService {
    final String SAVED_APPS_TO_LOCK = "apps";
    final String SAVED_APPS_NEED_UPDATE = "apps_need_update";
    final String SAVED_ACCOUNTS = "accounts";
    final String SAVED_ACCOUNTS_NEED_UPDATE = "accounts_need_update";
    final String SAVED_TIME_FOR_PROTECT = "time_for_protect";
    final String SAVED_PROTECT_APP_STATE = "protect_app_state";
    final String SAVED_FACE_MODEL_UPDATE = "face_model_update";
    private SharedPreferences sp;
    private Encryption encryption;
    private AppItemList appItemList;
    private AccountItemListService accounts;
    private BrowserDictionary browserDictionary = new BrowserDictionary();
    private UnlockListenerReceiver mReceiver;
    private DlibRecognition mDlib;
    private boolean isTrainedFaceLoaded;
    CameraHelper myCameras = null;
    Timer mTimer = null;
    RecyclerView accountsView = null;

    /**
     * Time of the last Done per package. openedPack is the package let through last; it stays
     * open while it is in front and until another window comes to the front.
     */
    private Map<String, Long> openTimes = new HashMap<>();
    private String openedPack = "";

    // What the user typed on the current page, kept until a button click stores it.
    private String loginText = "", loginID = "", passText = "", passID = "";
    // The page the accounts were filled on, so each visit of a page is filled only once, and the
    // page in front, whose change starts a new visit.
    private String filledUrl = "", pageUrl = "";

    @Override
    public void onCreate() {
        super.onCreate();
        encryption = Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", new byte[16]);
        sp = getSharedPreferences("TePref", Context.MODE_PRIVATE);
        readAppsToLock();
        readAccounts();
        mDlib = new DlibRecognition(this);
        isTrainedFaceLoaded = mDlib.initService();

        mReceiver = new UnlockListenerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.prirator.UNLOCK_LISTENER_SERVICE");
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        stopRecognition();
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        String pack = String.valueOf(event.getPackageName());
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            checkApp(pack, String.valueOf(event.getClassName()));
        }
        if (browserDictionary.checkIsBrowserInDictionary(pack)) {
            checkBrowser(event, pack);
        }
    }

    /**
     * Starts the PIN screen over a protected package, unless it is already up or the package was
     * let through within the lock delay ("time for protect", seconds).
     */
    private void checkApp(String pack, String className) {
        if (read(SAVED_APPS_NEED_UPDATE).equals("true")) {
            readAppsToLock();
            save(SAVED_APPS_NEED_UPDATE, "false");
        }
        if (pack.equals(openedPack) || className.equals(ProtectNotificationActivity.class.getName())) {
            return;
        }
        openedPack = "";
        if (appItemList == null || !appItemList.isAppProtected(pack) || read(SAVED_PROTECT_APP_STATE).equals("True")) {
            return;
        }
        Long openTime = openTimes.get(pack);
        String time = read(SAVED_TIME_FOR_PROTECT);
        // Empty until the lock delay wheel is first shown, which then saves its default of 15.
        long delay = (time.isEmpty() ? 15 : Long.parseLong(time)) * 1000;
        if (openTime != null && SystemClock.elapsedRealtime() - openTime < delay) {
            openedPack = pack;
            return;
        }
        Intent intent = new Intent(this, ProtectNotificationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("packageName", pack);
        intent.putExtra("packagePass", appItemList.getPass(pack));
        startActivity(intent);
    }

    private void checkBrowser(AccessibilityEvent event, String pack) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        String url = "";
        for (String id : browserDictionary.getViewIdByPackageName(pack).split(",")) {
            AccessibilityNodeInfo addressBar = findNode(root, pack + ":id/" + id);
            if (addressBar != null && addressBar.getText() != null) {
                url = addressBar.getText().toString();
            }
        }
        if (url.isEmpty()) {
            return;
        }
        // Some browsers show the address without its scheme.
        if (!url.contains("://")) {
            url = "https://" + url;
        }
        if (read(SAVED_ACCOUNTS_NEED_UPDATE).equals("true")) {
            readAccounts();
            save(SAVED_ACCOUNTS_NEED_UPDATE, "false");
            filledUrl = "";
        }
        if (!url.equals(pageUrl)) {
            pageUrl = url;
            filledUrl = "";
            loginText = "";
            passText = "";
        }

        AccessibilityNodeInfo source = event.getSource();
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                if (source == null) {
                    break;
                }
                if (source.isPassword()) {
                    passText = TextUtils.join("", event.getText());
                    passID = String.valueOf(source.getViewIdResourceName());
                } else if (source.isEditable()) {
                    loginText = TextUtils.join("", event.getText());
                    loginID = String.valueOf(source.getViewIdResourceName());
                }
                break;
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                // Browsers report a tap into a web field as a click too; only a button stores.
                if (source != null && !source.isEditable() && !loginText.isEmpty() && !passText.isEmpty()) {
                    saveLogin(url, String.valueOf(source.getViewIdResourceName()));
                }
                break;
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                closeAccountsList();
                List<Integer> siteAccounts = accounts.getSiteID(url);
                if (source != null && siteAccounts.size() > 1
                        && accounts.getLoginID(siteAccounts.get(0)).equals(source.getViewIdResourceName())) {
                    showAccountsList(siteAccounts);
                }
                break;
            default:
                if (!url.equals(filledUrl) && fillAccount(root, accounts.getDefaultAcc(url))) {
                    filledUrl = url;
                }
        }
    }

    /**
     * Stores the typed login for the site, as a new account (active when it is the site's first)
     * or as a new password for a known login.
     */
    private void saveLogin(String url, String btnID) {
        int id = accounts.checkLogin(loginText, url);
        if (id == -1) {
            accounts.addAccState(accounts.getSiteID(url).isEmpty() ? "true" : "false");
            accounts.addSiteName(url);
            accounts.addLoginText(loginText);
            accounts.addPassText(passText);
            accounts.addLoginID(loginID);
            accounts.addPassID(passID);
            accounts.addBtnID(btnID);
        } else {
            accounts.setPassText(passText, id);
        }
        save(SAVED_ACCOUNTS, new Gson().toJson(accounts));
        loginText = "";
        passText = "";
    }

    /**
     * Types account acc into its login and password fields. False when there is no such account
     * or its login field is not shown.
     */
    private boolean fillAccount(AccessibilityNodeInfo root, int acc) {
        if (acc == -1) {
            return false;
        }
        AccessibilityNodeInfo login = findNode(root, accounts.getLoginID(acc));
        if (login == null) {
            return false;
        }
        setText(login, accounts.getLoginText(acc));
        AccessibilityNodeInfo pass = findNode(root, accounts.getPassID(acc));
        if (pass != null) {
            setText(pass, accounts.getPassText(acc));
        }
        return true;
    }

    private void setText(AccessibilityNodeInfo node, String text) {
        Bundle arguments = new Bundle();
        arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
    }

    private AccessibilityNodeInfo findNode(AccessibilityNodeInfo node, String viewId) {
        if (node == null || viewId.equals(node.getViewIdResourceName())) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = findNode(node.getChild(i), viewId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Shows the site's logins over the browser; picking one fills it and closes the list.
     */
    private void showAccountsList(List<Integer> siteAccounts) {
        List<AccountItemService> items = new ArrayList<>();
        for (int id : siteAccounts) {
            items.add(new AccountItemService(accounts.getLoginText(id), id));
        }
        accountsView = new RecyclerView(this);
        accountsView.setBackgroundColor(Color.WHITE);
        accountsView.setLayoutManager(new LinearLayoutManager(this));
        accountsView.setAdapter(new AccountsAdapterService(this, items, new AccountsAdapterService.AccountItemAdapterListener() {
            @Override
            public void onItemSelected(AccountItemService data) {
                fillAccount(getRootInActiveWindow(), data.getAccID());
                closeAccountsList();
            }
        }));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(accountsView, params);
    }

    private void closeAccountsList() {
        if (accountsView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(accountsView);
            accountsView = null;
        }
    }

    /**
     * Opens the front camera and checks its frames every 20 ms, as the lock fragments do. A match
     * sends Done for pack to this service and to the PIN screen.
     */
    private void startRecognition(final String pack) {
        stopRecognition();
        if (read(SAVED_FACE_MODEL_UPDATE).equals("true")) {
            isTrainedFaceLoaded = mDlib.loadFaceModel();
            save(SAVED_FACE_MODEL_UPDATE, "false");
        }
        if (!isTrainedFaceLoaded) {
            return;
        }
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        String cameraId = "";
        try {
            for (String id : cameraManager.getCameraIdList()) {
                if (cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                    cameraId = id;
                }
            }
            if (cameraId.isEmpty()) {
                return;
            }
            myCameras = new CameraHelper(cameraManager, cameraId, this);
        } catch (CameraAccessException e) {
            Log.e("MainError", e.getMessage());
            return;
        }
        final CameraHelper camera = myCameras;
        camera.openCamera();
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (camera.mBitmapImage != null && mDlib.recognitionCount(camera.mBitmapImage) >= 1) {
                    Log.i("SERVICE", "RECOG DONE");
                    cancel();
                    sendDone("com.prirator.UNLOCK_LISTENER_SERVICE", pack);
                    sendDone("com.prirator.UNLOCK_LISTENER", pack);
                }
            }
        }, 0, 20);
    }

    private void stopRecognition() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (myCameras != null && myCameras.isOpen()) {
            myCameras.closeCamera();
        }
    }

    private void sendDone(String action, String pack) {
        Intent intent = new Intent(action);
        intent.putExtra("state", "Done");
        intent.putExtra("pack", pack);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void readAppsToLock() {
        String json = read(SAVED_APPS_TO_LOCK);
        appItemList = json.isEmpty() ? null : new Gson().fromJson(json, AppItemList.class);
    }

    private void readAccounts() {
        String json = read(SAVED_ACCOUNTS);
        accounts = json.isEmpty() ? new AccountItemListService() : new Gson().fromJson(json, AccountItemListService.class);
    }

    private String read(String name) {
        return encryption.decryptOrNull(sp.getString(encryption.encryptOrNull(name), encryption.encryptOrNull("")));
    }

    private void save(String name, String value) {
        sp.edit().putString(encryption.encryptOrNull(name), encryption.encryptOrNull(value)).apply();
    }

    class UnlockListenerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            String pack = intent.getStringExtra("pack");
            if (state.equals("Start")) {
                startRecognition(pack);
            } else if (state.equals("Done")) {
                openTimes.put(pack, SystemClock.elapsedRealtime());
                openedPack = pack;
                stopRecognition();
            } else if (state.equals("Stop")) {
                stopRecognition();
            }
        }
    }
}
