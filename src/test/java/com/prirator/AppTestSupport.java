package com.prirator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.prirator.Accounts.AccountsList;
import com.prirator.Activities.ApplicationActivity;
import com.prirator.AppLock.AppItemList;
import com.prirator.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

/** Starts the app as the launcher does and waits for its background load. */
public class AppTestSupport {
    private static final int[] DIGITS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    /** ApplicationActivity from the launcher's intent, set up, once its background load is done. */
    public static ApplicationActivity startApp() {
        return startController().get();
    }

    /** The same, keeping the controller for lifecycle steps (pause, stop, restart, ...). */
    public static ActivityController<ApplicationActivity> startController() {
        // The app's singletons outlive a test in Robolectric's class loader; a new process has them empty.
        AppItemList.getInstance().setData(new ArrayList<String>(), new ArrayList<String>());
        AccountsList.getInstance().setData(new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(),
                new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<ApplicationActivity> controller = Robolectric.buildActivity(ApplicationActivity.class, intent).setup();
        for (int i = 0; i < 300 && controller.get().dataIsLoading; i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
        return controller;
    }

    /** Runs the main looper's work due within the next 200 ms: posted work, short delays, frames. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Types the digits on the keypad that is shown, then idles. */
    public static void pin(Activity activity, String digits) {
        for (char c : digits.toCharArray()) activity.findViewById(DIGITS[c - '0']).performClick();
        idle();
    }
}
