package com.prirator.Fragments;

import static com.prirator.Recognition.FaceRecTest.OTHER;
import static com.prirator.Recognition.FaceRecTest.OWNER;
import static com.prirator.Recognition.FaceRecTest.face;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirator.Accounts.AccountsList;
import com.prirator.AppTestSupport;
import com.prirator.Activities.ApplicationActivity;
import com.prirator.Camera.CameraHelper;
import com.prirator.Encryption.Encryption;
import com.prirator.R;
import com.prirator.Recognition.Constants;
import com.prirator.Recognition.FaceRec;
import com.prirator.ViewHolder.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** From the launcher's start: face registration, face unlock, and no camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceRegistrationAndUnlockTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApplicationActivity activity;

    private void camera(boolean permission, int facing) {
        if (permission) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        // The ids come from the camera list; "1" is not the list's index of that camera.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", characteristics);
    }

    private void pin(String digits) {
        AppTestSupport.pin(activity, digits);
    }

    private Fragment top() {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            AppTestSupport.idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static CameraHelper cameraOf(Fragment fragment) throws Exception {
        Field field = fragment.getClass().getDeclaredField("myCameras");
        field.setAccessible(true);
        return (CameraHelper) field.get(fragment);
    }

    /** Another face leaves the screen locked; the owner's face, moved and lighter, unlocks it. */
    private void unlocks(Supplier<CameraHelper> camera, BooleanSupplier unlocked) throws Exception {
        camera.get().mBitmapImage = face(OTHER, 0, 0);
        Thread.sleep(300);
        AppTestSupport.idle();
        assertFalse(unlocked.getAsBoolean());
        camera.get().mBitmapImage = face(OWNER, 4, 30);
        waitFor(unlocked);
    }

    @Test
    public void registerFaceCollectsTwentyFramesTrainsAndShowsThePhoto() throws Exception {
        camera(true, CameraCharacteristics.LENS_FACING_FRONT);
        ActivityController<ApplicationActivity> controller = AppTestSupport.startController();
        activity = controller.get();
        activity.findViewById(R.id.register_face_again).performClick();
        AppTestSupport.idle();
        Fragment photos = top();
        View view = photos.getView();
        TextureView texture = view.findViewById(R.id.textureView);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        cameraOf(photos).mBitmapImage = face(OWNER, 0, 0);
        ImageView progress = view.findViewById(R.id.progress);
        Drawable start = progress.getDrawable();
        view.findViewById(R.id.take_btn).performClick();
        TextView count = view.findViewById(R.id.current_step);
        waitFor(() -> Integer.parseInt(count.getText().toString()) >= 3);
        assertNotSame(start, progress.getDrawable());
        // Sampling goes on after the app was left and brought back.
        controller.pause().resume();
        cameraOf(photos).mBitmapImage = face(OWNER, 0, 0);

        waitFor(() -> top() instanceof AccessibilityTutorialFragment);
        assertTrue(activity.isTrainedFaceLoaded);
        assertEquals(20, new File(Constants.getInstance().getDLibImageDirectoryPath()).list().length);
        activity.backToLastFragment();
        AppTestSupport.idle();
        ImageView round = activity.findViewById(R.id.round_photo_img);
        assertSame(DataService.getInstance().getImagesModel().get(0).getImgBitmap(), ((BitmapDrawable) round.getDrawable()).getBitmap());

        activity.savePassword("1234");
        activity.findViewById(R.id.register_face_again).performClick();
        AppTestSupport.idle();
        assertTrue(top() instanceof DoubleAuthenticationFragment);
    }

    @Test
    public void registeredFaceUnlocksLockScreenDoubleAuthenticationAndAccounts() throws Exception {
        camera(true, CameraCharacteristics.LENS_FACING_FRONT);
        Constants.getInstance().setContext(app);
        new File(Constants.getInstance().getDLibImageDirectoryPath()).mkdirs();
        DataService.getInstance().addImagesToList(face(OWNER, 0, 0));
        DataService.getInstance().actualizeModel();
        DataService.getInstance().saveToStorage("User");
        new FaceRec("").train();
        Encryption encryption = Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", new byte[16]);
        app.getSharedPreferences("TePref", Context.MODE_PRIVATE).edit()
                .putString(encryption.encryptOrNull("password"), encryption.encryptOrNull("1234")).commit();
        activity = AppTestSupport.startApp();
        waitFor(() -> top() instanceof PasswordLockFragment);

        PasswordLockFragment lock = (PasswordLockFragment) top();
        unlocks(() -> lock.myCameras, () -> top() instanceof ApplicationFragment);
        assertFalse(activity.isNeedLock);

        activity.findViewById(R.id.register_face_again).performClick();
        AppTestSupport.idle();
        DoubleAuthenticationFragment auth = (DoubleAuthenticationFragment) top();
        unlocks(() -> auth.myCameras, () -> top() instanceof TakePhotosFragment);

        ArrayList<String> one = new ArrayList<>(Collections.singletonList("https://mail.example.com"));
        AccountsList.getInstance().setData(one, one, one, one, one, one, one);
        activity.saveAccounts(AccountsList.getInstance());
        activity.bottomNavigationView.setSelectedItemId(R.id.navigation_accounts);
        AppTestSupport.idle();
        AccountsFragment accounts = (AccountsFragment) top();
        View lockView = activity.findViewById(R.id.acc_lock_view);
        unlocks(() -> accounts.myCameras, () -> lockView.getVisibility() != View.VISIBLE);
    }

    @Test
    public void withoutFrontCameraOrPermissionTheScreensSayWhy() throws Exception {
        camera(false, CameraCharacteristics.LENS_FACING_BACK);
        activity = AppTestSupport.startApp();
        activity.findViewById(R.id.register_face_again).performClick();
        AppTestSupport.idle();
        TextureView texture = top().getView().findViewById(R.id.textureView);
        activity.savePassword("1234");
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        waitFor(() -> top() instanceof PasswordLockFragment);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_frontal_camera)));
        assertEquals(activity.getString(R.string.camera_permission), ShadowToast.getTextOfLatestToast());
        // Without the camera the keypad alone unlocks, here and in the second check.
        pin("1234");
        assertTrue(top() instanceof ApplicationFragment);
        activity.findViewById(R.id.create_pin_btn).performClick();
        AppTestSupport.idle();
        pin("1234");
        assertTrue(top() instanceof SetPasswordFragment);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.loadPasswordLockFragment();
        AppTestSupport.idle();
        pin("1234");
        assertTrue(top() instanceof SetPasswordFragment);
    }
}
