/*
 * Drives ApplicationActivity under Robolectric the way a user would, then checks both what is on
 * screen and what the activity has stored. Each test starts the activity from a launcher intent
 * through AppTestSupport, which first empties the app's singleton lists and waits for the
 * background load. The helpers then press views, type keypad digits and run the main looper, so
 * fragment transactions and dialogs settle before any assertion. The screen that is showing is
 * read from the fragment in R.id.fragment_container, and stored state is read through the
 * activity's read methods. Every helper uses the activity field, so a test must start the app
 * before it calls any of them.
 */
package com.prirator.Activities;

import static com.prirator.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lantouzi.wheelview.WheelView;
import com.prirator.Accounts.AccountsList;
import com.prirator.AppLock.AppItemList;
import com.prirator.AppTestSupport;
import com.prirator.Fragments.AccessibilityTutorialFragment;
import com.prirator.Fragments.AccountsFragment;
import com.prirator.Fragments.AddAppsFragment;
import com.prirator.Fragments.ApplicationFragment;
import com.prirator.Fragments.BrightnessTutorialFragment;
import com.prirator.Fragments.NotificationProtectionTutorialFragment;
import com.prirator.Fragments.PasswordLockFragment;
import com.prirator.Fragments.ProtectAppsFragment;
import com.prirator.Fragments.ServiceRecoveryTutorialFragment;
import com.prirator.Fragments.SetPasswordFragment;
import com.prirator.Fragments.SetPasswordTutorialFragment;
import com.prirator.Fragments.SettingsFragment;
import com.prirator.R;
import com.prirator.Service.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/** ApplicationActivity's screens, each from the launcher's start, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationActivityTest {
    /**
     * The test application whose shadows are set up before the activity starts: permissions,
     * camera service, package manager, app ops and secure settings.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned by each test through startApp, startWithPin or a controller before any helper runs;
     * shown, view, click and pin all read it.
     */
    private ApplicationActivity activity;

    /**
     * Runs before every test: it grants the camera permission and registers one camera, id "0",
     * whose lens faces front, so each start sees that camera.
     */
    @Before
    public void frontCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", cc);
    }

    /** The app started with a stored PIN and unlocked, as after typing it once. */
    private void startWithPin(String pin) {
        activity = AppTestSupport.startApp();
        activity.savePassword(pin);
        // This is the same flag a correct PIN on the lock screen clears (see
        // locksAtStartAndWhenBackToFront...), so tests that start this way reach their screens
        // without PasswordLockFragment coming first.
        activity.isNeedLock = false;
    }

    /**
     * Makes pkg known to the shadow package manager and adds a launcher entry for it, with
     * activity class pkg + ".Main". The label is the text the app rows show, which row(...,
     * "Mail") relies on.
     */
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo ri = new ResolveInfo();
        ri.nonLocalizedLabel = label;
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = info.applicationInfo;
        // Keyed by an ACTION_MAIN/CATEGORY_LAUNCHER intent, the same query a launcher makes; each
        // install call adds one more entry for that intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    /**
     * The fragment currently in R.id.fragment_container, or null if there is none; tests check its
     * class to tell which screen is up.
     */
    private Fragment shown() {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Generic, so the result can be assigned to a Switch, EditText or WheelView without a cast.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Idling after the click lets posted work such as fragment transactions and dialogs finish, so
     * the next assertion sees the new screen.
     */
    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /**
     * Each character must be a digit 0-9, because AppTestSupport turns c - '0' into an index into
     * its keypad ids; the looper is idled once after the whole string, not after each key.
     */
    private void pin(String digits) {
        AppTestSupport.pin(activity, digits);
    }

    /** Both steps of SetPasswordFragment with the same PIN. */
    private void newPin(String digits) {
        // Two entries, each followed by confirm. Equal entries store the PIN; unequal ones show
        // password_error and store nothing, as createsPinAfterMismatch... checks.
        pin(digits);
        click(R.id.confirm_btn);
        pin(digits);
        click(R.id.confirm_btn);
    }

    /** The row of a RecyclerView whose TextView textId shows text. */
    private View row(int listId, int textId, String text) {
        return row(activity.getWindow().getDecorView(), listId, textId, text);
    }

    /**
     * Searches only the children the RecyclerView has laid out, not every adapter item, so the
     * wanted row must be on screen after an idle. Text must match exactly, and an AssertionError
     * naming the text is thrown when no child matches. Passing an expanded site row as root
     * searches the accounts in its nested list.
     */
    private View row(View root, int listId, int textId, String text) {
        RecyclerView list = root.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(textId);
            if (text.equals(tv.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /** The accounts row of a site, opened to show its accounts. */
    private View expand(String host) {
        // The nested acc_list_view must be visible after the click; the returned row then serves
        // as the root in which row(...) finds that site's accounts.
        View site = row(R.id.accounts_list, R.id.acc_list_sitename, host);
        site.performClick();
        idle();
        assertEquals(View.VISIBLE, site.findViewById(R.id.acc_list_view).getVisibility());
        return site;
    }

    /**
     * Counts adapter items rather than laid-out children, so it sees filtered or removed data as
     * soon as the adapter has it.
     */
    private int count(int listId) {
        return ((RecyclerView) view(listId)).getAdapter().getItemCount();
    }

    /**
     * The same lifecycle the activity goes through when it is sent to the background and brought
     * back; tests use it to bring up the lock screen.
     */
    private void restart(ActivityController<ApplicationActivity> controller) {
        controller.pause().stop().restart().start().resume();
        idle();
    }

    @Test
    public void startsOnMainScreenAndTabsOpenTheirScreens() {
        activity = AppTestSupport.startApp();
        assertTrue(shown() instanceof ApplicationFragment);
        assertEquals(View.VISIBLE, activity.bottomNavigationView.getVisibility());
        // The three tabs are main, apps and accounts.
        assertEquals(3, activity.bottomNavigationView.getMenu().size());
        // Checked only after startApp has waited for dataIsLoading to clear.
        assertTrue(activity.isDlibLoaded);
        click(R.id.navigation_apps);
        assertTrue(shown() instanceof ProtectAppsFragment);
        click(R.id.navigation_accounts);
        assertTrue(shown() instanceof AccountsFragment);
        click(R.id.navigation_main);
        assertTrue(shown() instanceof ApplicationFragment);
    }

    @Test
    public void createsPinAfterMismatchAndChangesItAfterDoubleAuthentication() {
        activity = AppTestSupport.startApp();
        // With no PIN stored, the button opens the PIN tutorial first; have_pin then moves on to
        // PIN entry.
        click(R.id.create_pin_btn);
        assertTrue(shown() instanceof SetPasswordTutorialFragment);
        click(R.id.have_pin);
        pin("1234");
        click(R.id.confirm_btn);
        pin("4321");
        click(R.id.confirm_btn);
        assertEquals(activity.getString(R.string.password_error), ((TextView) view(R.id.errors_label)).getText().toString());
        // An empty string from readPassword means no PIN is stored, so a mismatch saves nothing.
        assertEquals("", activity.readPassword());
        newPin("1234");
        assertEquals("1234", activity.readPassword());
        // The first start asked for the lock, so the main screen now opens with the new PIN.
        assertTrue(shown() instanceof PasswordLockFragment);
        pin("1234");
        // There is no confirm press: the lock opens as soon as the right digits are typed.
        assertTrue(shown() instanceof ApplicationFragment);

        click(R.id.create_pin_btn);
        // With a PIN stored, changing it first asks for the current one; a five-digit replacement
        // is accepted, and the flow ends on the main screen.
        pin("1234");
        assertTrue(shown() instanceof SetPasswordFragment);
        newPin("98765");
        assertEquals("98765", activity.readPassword());
        assertTrue(shown() instanceof ApplicationFragment);
    }

    @Test
    public void deviceUnlockNeedsPinOpensBrightnessTutorialAndTurnsOffAfterAuthentication() {
        // Denies the write-settings app op, so the app lacks that permission when the device lock
        // is turned on.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        activity = AppTestSupport.startApp();
        // Cleared so that, once the PIN is made, the flow reaches the brightness tutorial rather
        // than the lock screen the first start asked for.
        activity.isNeedLock = false;
        click(R.id.enable_unlock_btn);
        assertTrue(shown() instanceof SetPasswordTutorialFragment);
        click(R.id.have_pin);
        newPin("1234");
        // The device-lock state is stored as the lowercase strings "true" and "false".
        assertEquals("true", activity.readDeviceNeedLockState());
        assertTrue(shown() instanceof BrightnessTutorialFragment);
        click(R.id.brightness_tut_btn);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(((Switch) view(R.id.enable_unlock_switch)).isChecked());

        // Turning the lock off needs the PIN; turning it on again below needs none and returns to
        // the brightness tutorial.
        click(R.id.enable_unlock_btn);
        pin("1234");
        assertEquals("false", activity.readDeviceNeedLockState());
        assertFalse(((Switch) view(R.id.enable_unlock_switch)).isChecked());

        click(R.id.enable_unlock_btn);
        assertEquals("true", activity.readDeviceNeedLockState());
        assertTrue(shown() instanceof BrightnessTutorialFragment);
    }

    @Test
    public void logsDialogOncePinExistsAndSettingsSwitchLogsAndLanguage() {
        startWithPin("1234");
        click(R.id.navigation_apps);
        // The logs dialog is checked after leaving the main screen and coming back to it, once a
        // PIN exists.
        click(R.id.navigation_main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The logs state uses capitalized "True" and "False", unlike the device-lock state.
        assertEquals("False", activity.readLogsState());

        click(R.id.settings_btn);
        assertTrue(shown() instanceof SettingsFragment);
        assertFalse(((Switch) view(R.id.logsSwitch)).isChecked());
        click(R.id.logsSwitch);
        assertEquals("True", activity.readLogsState());

        // Captured before any switch, because getString follows the language chosen later; each
        // switch relabels the bottom navigation at once.
        String english = activity.getString(R.string.menu_first);
        click(R.id.ruSwitch);
        assertEquals("ru", activity.readLanguage());
        String russian = activity.getString(R.string.menu_first);
        assertNotEquals(english, russian);
        assertEquals(russian, activity.bottomNavigationView.getMenu().getItem(0).getTitle().toString());
        assertTrue(((Switch) view(R.id.ruSwitch)).isChecked());
        click(R.id.zhSwitch);
        assertEquals("zh", activity.readLanguage());
        assertNotEquals(russian, activity.bottomNavigationView.getMenu().getItem(0).getTitle().toString());
        click(R.id.engSwitch);
        // Switching back to English restores the label read before any switch.
        assertEquals(english, activity.bottomNavigationView.getMenu().getItem(0).getTitle().toString());
    }

    @Test
    public void locksAtStartAndWhenBackToFrontOnAnyScreenAndOpensItWithPin() {
        ActivityController<ApplicationActivity> controller = AppTestSupport.startController();
        activity = controller.get();
        // Saved after the first start, so only the restart below brings up the lock.
        activity.savePassword("2580");
        restart(controller);
        assertTrue(shown() instanceof PasswordLockFragment);
        // A wrong PIN, here five digits against a stored four, shows error_pass and leaves the
        // lock screen up.
        pin("11110");
        assertEquals(activity.getString(R.string.error_pass), ((TextView) view(R.id.errors_label)).getText().toString());
        assertTrue(shown() instanceof PasswordLockFragment);
        pin("2580");
        assertTrue(shown() instanceof ApplicationFragment);
        assertFalse(activity.isNeedLock);

        click(R.id.navigation_apps);
        restart(controller);
        // Coming back to the front sets the lock flag again, and the correct PIN returns to the
        // screen that was open, not to the main one.
        assertTrue(activity.isNeedLock);
        assertTrue(shown() instanceof PasswordLockFragment);
        pin("2580");
        assertTrue(shown() instanceof ProtectAppsFragment);
    }

    @Test
    public void addAppsListsFiltersAndLocksWithNewOrDefaultPin() {
        install("com.example.mail", "Mail");
        install("com.example.maps", "Maps");
        install("com.example.notes", "Notes");
        install("com.example.camera", "Camera");
        startWithPin("1234");
        click(R.id.navigation_apps);
        click(R.id.add_btn);
        assertTrue(shown() instanceof AddAppsFragment);
        // Four apps are installed, but the list starts with three rows.
        assertEquals(3, count(R.id.applications_list));

        // The filter works off the main thread; the rows change only when its result is published.
        Filter filter = ((Filterable) ((RecyclerView) view(R.id.applications_list)).getAdapter()).getFilter();
        // performFiltering is protected in Filter, hence the reflective call; running it by hand
        // computes a result without publishing it, so the count stays 3.
        ReflectionHelpers.callInstanceMethod(filter, "performFiltering", ReflectionHelpers.ClassParameter.from(CharSequence.class, "ma"));
        assertEquals(3, count(R.id.applications_list));
        ((EditText) view(R.id.search_text)).setText("ma");
        // Waits up to 100 idles of 200 ms each for the background filter to publish; "ma" matches
        // Mail and Maps, which leaves 2 rows.
        for (int i = 0; i < 100 && count(R.id.applications_list) != 2; i++) idle();
        assertEquals(2, count(R.id.applications_list));
        ((EditText) view(R.id.search_text)).setText("");
        for (int i = 0; i < 100 && count(R.id.applications_list) != 3; i++) idle();
        // One more idle, so the restored rows are laid out before row() searches the children.
        idle();

        row(R.id.applications_list, R.id.app_name, "Mail").findViewById(R.id.app_switch).performClick();
        idle();
        // bottom_btn locks Mail with the app's own PIN, 1234.
        click(R.id.bottom_btn);
        assertEquals("1234", activity.readAppsToLock().getPassList().get(0));

        row(R.id.applications_list, R.id.app_name, "Maps").findViewById(R.id.app_switch).performClick();
        idle();
        // top_btn instead asks for a new PIN, which is stored for Maps alone.
        click(R.id.top_btn);
        newPin("5678");
        assertEquals("5678", AppItemList.getInstance().getPass("com.example.maps"));
        // Packages are stored in the order they were locked.
        assertEquals(Arrays.asList("com.example.mail", "com.example.maps"), activity.readAppsToLock().getNameList());

        row(R.id.applications_list, R.id.app_name, "Notes").findViewById(R.id.app_switch).performClick();
        idle();
        click(R.id.cancel);
        assertFalse(AppItemList.getInstance().isAppProtected("com.example.notes"));
        assertTrue(shown() instanceof AddAppsFragment);
        // One row is left: three listed apps minus Mail and Maps, which are now locked. Cancel
        // leaves Notes unlocked.
        assertEquals(1, count(R.id.applications_list));
    }

    @Test
    public void protectedAppChangesPinAfterAuthenticationAndIsRemoved() {
        install("com.example.mail", "Mail");
        startWithPin("1234");
        // Mail is locked with its own PIN, 1111, which differs from the app PIN.
        AppItemList.getInstance().addItem("com.example.mail", "1111");
        activity.saveAppsToLock(AppItemList.getInstance());
        click(R.id.navigation_apps);
        assertEquals(3, count(R.id.protected_apps));

        row(R.id.protected_apps, R.id.app_name, "Mail").findViewById(R.id.app_switch).performClick();
        idle();
        // Switching a locked app asks for that app's PIN, 1111, not the app PIN; after it, top_btn
        // leads to a new PIN for the app, and bottom_btn below removes the lock.
        pin("1111");
        click(R.id.top_btn);
        newPin("2222");
        assertEquals("2222", activity.readAppsToLock().getPassList().get(0));
        assertTrue(shown() instanceof ProtectAppsFragment);

        row(R.id.protected_apps, R.id.app_name, "Mail").findViewById(R.id.app_switch).performClick();
        idle();
        pin("2222");
        click(R.id.bottom_btn);
        assertTrue(activity.readAppsToLock().getNameList().isEmpty());
        // With nothing locked, empty_holder is shown.
        assertEquals(View.VISIBLE, view(R.id.empty_holder).getVisibility());
    }

    @Test
    public void protectionSwitchesAndLockDelayAreStoredAndShownAgain() {
        install("com.example.mail", "Mail");
        startWithPin("1234");
        AppItemList.getInstance().addItem("com.example.mail", "1111");
        activity.saveAppsToLock(AppItemList.getInstance());
        click(R.id.navigation_apps);
        click(R.id.enableRecentsProtection);
        assertEquals("True", activity.readRecentsProtectionState());
        click(R.id.enableNotificationProtection);
        // Notification protection stores lowercase "true", while recents protection stores
        // capitalized "True"; the notification switch also opens its tutorial.
        assertEquals("true", activity.readNotificationState());
        assertTrue(shown() instanceof NotificationProtectionTutorialFragment);
        click(R.id.notification_tut_btn);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        WheelView wheel = view(R.id.horizontalWheelView);
        // A point one fifth of the width right of centre: for a 1000-px wheel, x = 500 + 200 =
        // 700.
        float x = wheel.getWidth() / 2f + wheel.getWidth() / 5f;
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP is sent straight to onTouchEvent with no ACTION_DOWN before it; the
        // stored "20" shows it moved the selection off the default 15.
        wheel.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        assertEquals("20", activity.readTimeForProtect());

        click(R.id.navigation_main);
        click(R.id.navigation_apps);
        assertTrue(((Switch) view(R.id.enableRecentsProtectionSwitch)).isChecked());
        assertTrue(((Switch) view(R.id.enableNotificationProtectionSwitch)).isChecked());
        // After reopening, the wheel shows the stored 20 at index 4, next to the default 15 at
        // index 3 (see lockDelayWheelDefaultsTo15...).
        assertEquals(4, (int) ReflectionHelpers.getField(view(R.id.horizontalWheelView), "selectedIndex"));
    }

    @Test
    public void accountsAreLockedUntilPinThenEditedActivatedAndDeleted() {
        startWithPin("1234");
        // Seven parallel lists hold one entry per account: URL, login, password, three more
        // fields, and the active state as "true"/"false". The four URLs give three sites, because
        // both mail.example.com addresses share one host.
        AccountsList.getInstance().setData(
                new ArrayList<>(Arrays.asList("chrome://newtab", "https://shop.example.com/", "https://mail.example.com/login", "https://mail.example.com/in")),
                new ArrayList<>(Arrays.asList("dave", "carol", "alice", "bob")), new ArrayList<>(Arrays.asList("d1", "c1", "a1", "b1")),
                new ArrayList<>(Arrays.asList("l", "l", "l", "l")), new ArrayList<>(Arrays.asList("p", "p", "p", "p")),
                new ArrayList<>(Arrays.asList("b", "b", "b", "b")), new ArrayList<>(Arrays.asList("true", "true", "true", "false")));
        activity.saveAccounts(AccountsList.getInstance());
        click(R.id.navigation_accounts);
        assertEquals(View.VISIBLE, view(R.id.acc_lock_view).getVisibility());
        // The accounts screen starts hidden behind acc_lock_view even though the app itself is
        // unlocked; its own flag clears with the PIN.
        assertTrue(activity.isAccFragmentNeedLock);
        pin("1234");
        assertEquals(View.INVISIBLE, view(R.id.acc_lock_view).getVisibility());
        assertFalse(activity.isAccFragmentNeedLock);
        // A first site that is no web address still lets every later site have its row.
        assertEquals(3, count(R.id.accounts_list));

        // bob is the fourth account, the second one under mail.example.com.
        View bob = row(expand("mail.example.com"), R.id.acc_list_view, R.id.site_name, "bob");
        bob.findViewById(R.id.edit_btn).performClick();
        ((EditText) bob.findViewById(R.id.login_acc)).setText("bobby");
        ((EditText) bob.findViewById(R.id.pass_acc)).setText("b2");
        // Toggles bob's state from "false"; the stored result shows alice, the other
        // mail.example.com account, turning "false" in the same save.
        bob.findViewById(R.id.acc_state_item).performClick();
        bob.findViewById(R.id.save_acc).performClick();
        idle();
        // Only entry 3 changes login and password, while the states change at entries 2 and 3.
        AccountsList stored = activity.readAccounts();
        assertEquals(Arrays.asList("dave", "carol", "alice", "bobby"), stored.getLoginText());
        assertEquals(Arrays.asList("d1", "c1", "a1", "b2"), stored.getPassText());
        assertEquals(Arrays.asList("true", "true", "false", "true"), stored.getAccState());

        // carol is shop.example.com's only account, so deleting it also removes that site's row.
        row(expand("shop.example.com"), R.id.acc_list_view, R.id.site_name, "carol").findViewById(R.id.delete_acc).performClick();
        idle();
        assertEquals(Arrays.asList("dave", "alice", "bobby"), activity.readAccounts().getLoginText());
        // Two rows are left; the row() call after this throws unless the mail.example.com row
        // lists bobby.
        assertEquals(2, count(R.id.accounts_list));
        // The row now showing the next site lists that site's accounts.
        row(row(R.id.accounts_list, R.id.acc_list_sitename, "mail.example.com"), R.id.acc_list_view, R.id.site_name, "bobby");
    }

    @Test
    public void accessibilityTutorialOpensSettingsAndRecoveryAndClosesOnceServiceIsOn() {
        // Registers an autostart-management activity in another package, so the recovery
        // tutorial's button has a screen to open; the next test leaves it out.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        ActivityController<ApplicationActivity> controller = AppTestSupport.startController();
        activity = controller.get();
        // Opened directly, not through a screen flow.
        activity.loadAccessibilityTutorialFragment();
        idle();
        click(R.id.accissibility_tutorial_btn);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(shown() instanceof ServiceRecoveryTutorialFragment);
        click(R.id.service_recovery_tut_btn);
        // The recovery button starts the registered activity and goes back to the accessibility
        // tutorial.
        assertEquals("com.miui.securitycenter", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(shown() instanceof AccessibilityTutorialFragment);

        // The list is colon-separated, and the app's service is found even when another service
        // comes first.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Reader:com.prirator/com.prirator.Service.ProtectAccessibilityService");
        // Pause and resume alone are enough for the activity to see the service enabled and return
        // to the main screen.
        controller.pause().resume();
        idle();
        assertTrue(shown() instanceof ApplicationFragment);
    }

    @Test
    public void accessibilityTutorialStaysWhereNoPowerSaverScreenResolves() {
        activity = AppTestSupport.startApp();
        activity.isNeedLock = false;
        activity.loadAccessibilityTutorialFragment();
        idle();
        // Without the autostart activity, the button leaves the accessibility tutorial in place.
        click(R.id.accissibility_tutorial_btn);
        assertTrue(shown() instanceof AccessibilityTutorialFragment);
        // The short form, with a dot after the slash, counts as the app's service; the full class
        // name under another package does not.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.prirator/.Service.ProtectAccessibilityService");
        assertTrue(activity.isAccessibilityEnabled());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.other/com.prirator.Service.ProtectAccessibilityService");
        assertFalse(activity.isAccessibilityEnabled());
    }

    @Test
    public void pinMustHave4To16Digits() {
        activity = AppTestSupport.startApp();
        // Opens PIN entry directly, with an empty argument.
        activity.loadSetPasswordFragment("");
        idle();
        pin("123");
        // Three digits leave confirm unclickable; the fourth digit makes it clickable.
        assertFalse(view(R.id.confirm_btn).isClickable());
        pin("4");
        assertTrue(view(R.id.confirm_btn).isClickable());
        // 3 + 1 + 13 = 17 digits are typed; the view keeps the first 16 and shows
        // error_password_length.
        pin("5678901234567");
        assertEquals("1234567890123456", ((TextView) view(R.id.password_view)).getText().toString());
        assertEquals(activity.getString(R.string.error_password_length), ((TextView) view(R.id.errors_label)).getText().toString());
    }

    @Test
    public void lockDelayWheelDefaultsTo15AndKeepsAStoredValue() {
        startWithPin("1234");
        click(R.id.navigation_apps);
        // Right after start, the stored delay is "" (see the last test); once the apps tab is open
        // it reads "15", at wheel index 3.
        assertEquals("15", activity.readTimeForProtect());
        assertEquals(3, (int) ReflectionHelpers.getField(view(R.id.horizontalWheelView), "selectedIndex"));
        // Saved directly, then picked up when the tab opens again: "7" maps to index 0.
        activity.saveTimeForProtect("7");
        click(R.id.navigation_main);
        click(R.id.navigation_apps);
        assertEquals("7", activity.readTimeForProtect());
        assertEquals(0, (int) ReflectionHelpers.getField(view(R.id.horizontalWheelView), "selectedIndex"));
    }

    @Test
    public void storedLanguageIsAppliedAtTheNextStart() {
        String english = AppTestSupport.startApp().getString(R.string.menu_first);
        // A second, separate activity stores "ru", and the third start shows a different first tab
        // label. Each startApp empties the singleton lists, but the stored language survives.
        AppTestSupport.startApp().saveLanguage("ru");
        activity = AppTestSupport.startApp();
        assertNotEquals(english, activity.bottomNavigationView.getMenu().getItem(0).getTitle().toString());
    }

    @Test
    public void lockedAppsAreReadByNotificationServiceAndStoredValuesStartEmpty() {
        activity = AppTestSupport.startApp();
        assertEquals("", activity.readTimeForProtect());
        // The same instance, not just an equal one: with nothing stored, readAccounts hands back
        // the singleton.
        assertTrue(activity.readAccounts() == AccountsList.getInstance());
        AppItemList.getInstance().addItem("com.example.mail", "1111");
        AppItemList.getInstance().addItem("com.example.maps", "2222");
        activity.saveAppsToLock(AppItemList.getInstance());
        // NotificationService reads the same stored data into its own AppItemList type, with names
        // and PINs in saved order.
        NotificationService.AppItemList read = Robolectric.setupService(NotificationService.class).readAppsToLock();
        assertEquals(Arrays.asList("com.example.mail", "com.example.maps"), read.getName());
        assertEquals(Arrays.asList("1111", "2222"), read.getPass());
    }
}
