package com.prirator.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.prirator.Activities.ProtectNotificationActivity;
import com.prirator.AppTestSupport;
import com.prirator.Encryption.Encryption;
import com.prirator.R;
import com.prirator.Recognition.DlibRecognition;
import com.prirator.Recognition.FaceRecTest;
import com.prirator.ViewHolder.DataService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The accessibility service locks protected apps; NotificationService hides their notifications. */
@RunWith(RobolectricTestRunner.class)
public class ProtectAppsServiceTest {
    static final String GAME = "com.example.game", NOTES = "com.example.notes", HOME = "com.android.launcher3";
    static final Encryption ENC = Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", new byte[16]);
    final Application app = RuntimeEnvironment.getApplication();
    ProtectAccessibilityService service;

    static void save(String name, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("TePref", Context.MODE_PRIVATE).edit()
                .putString(ENC.encryptOrNull(name), ENC.encryptOrNull(value)).commit();
    }

    static String read(String name) {
        return ENC.decryptOrNull(RuntimeEnvironment.getApplication().getSharedPreferences("TePref", Context.MODE_PRIVATE)
                .getString(ENC.encryptOrNull(name), ENC.encryptOrNull("")));
    }

    @Before
    public void setUp() {
        save("apps", "{\"name\":[\"" + GAME + "\"],\"pass\":[\"1234\"]}");
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        shadowOf(app.getPackageManager()).installPackage(game);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = GAME;
        launcher.activityInfo.name = GAME + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(GAME), launcher);
        service = Robolectric.buildService(ProtectAccessibilityService.class).create().get();
    }

    /** The event the system sends when an app's window comes to the front. */
    private void open(String pack) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pack);
        event.setClassName(pack + ".Main");
        service.onAccessibilityEvent(event);
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static void type(Activity pin, String digits) {
        int[] buttons = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char digit : digits.toCharArray()) pin.findViewById(buttons[digit - '0']).performClick();
    }

    @Test
    public void protectedAppShowsPinScreenWhichOpensItOnItsPin() {
        open(NOTES);
        assertNull(next());
        open(GAME);
        Intent intent = next();
        assertEquals(ProtectNotificationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(GAME, intent.getStringExtra("packageName"));
        assertEquals("1234", intent.getStringExtra("packagePass"));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Activity pin = Robolectric.buildActivity(ProtectNotificationActivity.class, intent).setup().get();
        open(GAME);
        assertNull(next()); // the PIN screen is already up
        type(pin, "12357");
        assertEquals(pin.getString(R.string.error_pass), ((TextView) pin.findViewById(R.id.errors_label)).getText().toString());
        assertEquals("", ((TextView) pin.findViewById(R.id.password_view)).getText().toString());
        type(pin, "1234");
        AppTestSupport.idle();
        assertTrue(pin.isFinishing());
        assertEquals(GAME, next().getComponent().getPackageName());
    }

    @Test
    public void appOpensWithoutPinOnlyWithinLockDelayAfterDone() {
        save("time_for_protect", "15");
        app.sendBroadcast(new Intent("com.prirator.UNLOCK_LISTENER_SERVICE").putExtra("state", "Done").putExtra("pack", GAME));
        shadowOf(Looper.getMainLooper()).idle();
        open(GAME);
        open(HOME);
        ShadowSystemClock.advanceBy(Duration.ofMillis(14999));
        open(GAME);
        assertNull(next());
        open(HOME);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        open(GAME);
        assertEquals(GAME, next().getStringExtra("packageName"));
    }

    @Test
    public void appLetThroughStaysOpenUntilAnotherAppComesToFront() {
        save("time_for_protect", "0");
        app.sendBroadcast(new Intent("com.prirator.UNLOCK_LISTENER_SERVICE").putExtra("state", "Done").putExtra("pack", GAME));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        open(GAME);
        assertNull(next());
        open(HOME);
        open(GAME);
        assertEquals(GAME, next().getStringExtra("packageName"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void registeredFaceUnlocksPinScreenAndStopClosesCamera() throws InterruptedException {
        DlibRecognition dlib = new DlibRecognition(app);
        dlib.init();
        DataService.getInstance().addImagesToList(FaceRecTest.face(FaceRecTest.OWNER, 0, 20));
        DataService.getInstance().actualizeModel();
        DataService.getInstance().saveToStorage("User");
        dlib.getFaceRec().train();
        save("face_model_update", "true");
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", front);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        open(GAME);
        ActivityController<ProtectNotificationActivity> first = Robolectric.buildActivity(ProtectNotificationActivity.class, next()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.myCameras.isOpen());
        first.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.myCameras.isOpen());

        open(GAME);
        Activity pin = Robolectric.buildActivity(ProtectNotificationActivity.class, next()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        service.myCameras.mBitmapImage = FaceRecTest.face(FaceRecTest.OWNER, 0, 20);
        for (int i = 0; i < 250 && !pin.isFinishing(); i++) {
            AppTestSupport.idle();
            Thread.sleep(20);
        }
        assertTrue(pin.isFinishing());
        assertEquals(GAME, next().getComponent().getPackageName());
        assertFalse(service.myCameras.isOpen());
        open(GAME);
        assertNull(next());
    }

    @Test
    public void notificationOfProtectedAppIsCancelled() {
        NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();
        ShadowNotificationListenerService shadow = Shadow.extract(listener);
        shadow.addActiveNotification(GAME, 1, new Notification());
        shadow.addActiveNotification(NOTES, 2, new Notification());
        for (StatusBarNotification sbn : listener.getActiveNotifications()) listener.onNotificationPosted(sbn);
        StatusBarNotification[] left = listener.getActiveNotifications();
        assertEquals(1, left.length);
        assertEquals(NOTES, left[0].getPackageName());
    }

    @Test
    public void lockedAppsAreReadAgainWhenAppsNeedUpdate() {
        save("apps", "{\"name\":[\"" + NOTES + "\"],\"pass\":[\"55\"]}");
        open(NOTES);
        assertNull(next());
        save("apps_need_update", "true");
        open(NOTES);
        assertEquals("55", next().getStringExtra("packagePass"));
        assertEquals("false", read("apps_need_update"));
    }
}
