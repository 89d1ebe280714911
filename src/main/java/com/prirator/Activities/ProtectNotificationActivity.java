/*
 * Shows a numeric PIN pad in front of another app and lets the user through only after the digits
 * entered match an expected code. The target package name and expected code arrive as intent
 * extras. Keypad presses build up the entry and compare it to the code; a match broadcasts a
 * "Done" state and launches the target app. An unlock broadcast from elsewhere does the same, and
 * lifecycle callbacks broadcast "Start" and "Stop" around the screen's lifetime. An encrypted
 * "True"/"False" flag in shared preferences records whether the screen is showing.
 */
package com.prirator.Activities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.prirator.Encryption.Encryption;
import com.prirator.R;

public class ProtectNotificationActivity extends AppCompatActivity {
    /**
     * Digit keys and the clear key; each digit listener passes its own digit to numberButtonLogic.
     */
    private ConstraintLayout btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn0;
    private ConstraintLayout button_clr;
    private String currentPin = "";
    private TextView errorsLabel;
    private ImageView lockAnim;
    /**
     * Reused for every broadcast to the unlock listener; each use builds a fresh Intent with a
     * "state" and the target package.
     */
    Intent intentService;
    private UnlockFinishReceiver unlockFinishReceiver;
    private EditText password_view;
    private TextView text;
    /**
     * Filled from the launching intent's extras by onNewIntent; packageName is also the app
     * launched after a successful unlock.
     */
    private String packageName = "";
    private String password = "";
    /**
     * Plain preference key; it is encrypted before it is used to store or read the flag.
     */
    final String SAVED_PROTECT_APP_STATE = "protect_app_state";
    private SharedPreferences sp;
    private Encryption encryption;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_protect_notification);

        byte[] iv = new byte[16];
        // Built before onNewIntent and saveProtectAppState run, because saveProtectAppState needs
        // this helper to encrypt the key and value.
        encryption = Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", iv);

        // Called directly so packageName and password are set before the "Start" broadcast below
        // sends the package name.
        onNewIntent(getIntent());
        saveProtectAppState("True");


        intentService = new Intent("com.prirator.UNLOCK_LISTENER_SERVICE");
        intentService.putExtra("state", "Start");
        intentService.putExtra("pack", packageName);
        sendBroadcast(intentService);

        btn0 = findViewById(R.id.button0);
        btn1 = findViewById(R.id.button1);
        btn2 = findViewById(R.id.button2);
        btn3 = findViewById(R.id.button3);
        btn4 = findViewById(R.id.button4);
        btn5 = findViewById(R.id.button5);
        btn6 = findViewById(R.id.button6);
        btn7 = findViewById(R.id.button7);
        btn8 = findViewById(R.id.button8);
        btn9 = findViewById(R.id.button9);
        button_clr = findViewById(R.id.clr_btn);
        errorsLabel = findViewById(R.id.errors_label);
        text = findViewById(R.id.textView2);

        password_view = findViewById(R.id.password_view);
        // Not focusable, so the soft keyboard cannot edit the entry and it changes only through
        // the keypad buttons.
        password_view.setFocusable(false);
        lockAnim = findViewById(R.id.lockanim3);

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                v.startAnimation(AnimationUtils.loadAnimation(ProtectNotificationActivity.this, R.anim.bounce));
                numberButtonLogic("1");
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(ProtectNotificationActivity.this, R.anim.bounce));
                numberButtonLogic("2");
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(ProtectNotificationActivity.this, R.anim.bounce));
                numberButtonLogic("3");
            }
        });
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(ProtectNotificationActivity.this, R.anim.bounce));
                numberButtonLogic("4");
            }
        });
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(ProtectNotificationActivity.this, R.anim.bounce));
                numberButtonLogic("5");
            }
        });
        btn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(ProtectNotificationActivity.this, R.anim.bounce));
                numberButtonLogic("6");
            }
        });
        btn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(ProtectNotificationActivity.this, R.anim.bounce));
                numberButtonLogic("7");
            }
        });
        btn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(ProtectNotificationActivity.this, R.anim.bounce));
                numberButtonLogic("8");
            }
        });
        btn9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(ProtectNotificationActivity.this, R.anim.bounce));
                numberButtonLogic("9");
            }
        });
        btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(ProtectNotificationActivity.this, R.anim.bounce));
                numberButtonLogic("0");
            }
        });
        button_clr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(ProtectNotificationActivity.this, R.anim.bounce));
                errorsLabel.setText("");
                // Backspace does nothing on an empty entry; otherwise it drops the last digit,
                // e.g. "123" becomes "12".
                if (!(currentPin.length() == 0)) {
                    currentPin = currentPin.substring(0, currentPin.length() - 1);
                    password_view.setText(currentPin);
                }
            }
        });

        Animation rotate = AnimationUtils.loadAnimation(ProtectNotificationActivity.this, R.anim.rotate); //Загружаем  анимацию // и применяем ее к нашему ImageView
        lockAnim.startAnimation(rotate);
        unlockFinishReceiver = new UnlockFinishReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.prirator.UNLOCK_LISTENER");
        // Not exported, so only broadcasts from this app reach the receiver; it is unregistered in
        // onDestroy.
        ContextCompat.registerReceiver(this, unlockFinishReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);


    }

    /**
     * Appends one digit and checks for a match. If the entry is already as long as the expected
     * code, the press clears it and shows an error instead, and the digit is discarded. With code
     * "1234" and entry "1235", the next press clears back to empty.
     */
    private void numberButtonLogic(String text) {

        if (currentPin.length() == password.length()) {
            errorsLabel.setText(getString(R.string.error_pass));
            password_view.setText("");
            currentPin = "";
        } else {
            currentPin += text;
            password_view.setText(currentPin);
            errorsLabel.setText("");
        }

        // Checked after either branch, so the digit that completes the code unlocks at once. With
        // code "12", pressing 1 then 2 gives "12" and unlocks.
        if (currentPin.equals(password)) {
            intentService = new Intent("com.prirator.UNLOCK_LISTENER_SERVICE");
            intentService.putExtra("state", "Done");
            intentService.putExtra("pack", packageName);
            sendBroadcast(intentService);

            // The 100 ms delay lets the "Done" broadcast go out before the screen finishes and the
            // target app starts; a no-argument Handler posts to this activity's main thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    saveProtectAppState("False");
                    finishAndRemoveTask();
                    onAppOpen(packageName);
                }
            }, 100);


        }

    }

    @Override
    public void onDestroy() {
        // Sends "Stop" with the package name so the listener knows the lock screen is gone,
        // whether it was unlocked or dismissed.
        intentService = new Intent("com.prirator.UNLOCK_LISTENER_SERVICE");
        intentService.putExtra("state", "Stop");
        intentService.putExtra("pack", packageName);
        sendBroadcast(intentService);
        // Matches the registration in onCreate; the receiver must not outlive the activity.
        unregisterReceiver(unlockFinishReceiver);
        saveProtectAppState("False");
        finishAndRemoveTask();
        super.onDestroy();
    }


    /**
     * Updates each field only when its key is present, so missing extras keep the previous values.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("packageName")) {
                packageName = extras.getString("packageName");
            }
            if (extras.containsKey("packagePass")) {
                password = extras.getString("packagePass");
            }


        }
        Log.e("DataMy", packageName);
    }

    /**
     * Launches the given package's launcher activity. Nothing is started if the package is not
     * installed, which is caught here, or if it has no launch intent.
     */
    public void onAppOpen(String App) {
        Intent launchIntent = null;
        final PackageManager pm = getPackageManager();
        if (pm != null) {
            try {
                pm.getApplicationInfo(App, 0);
                launchIntent = getPackageManager().getLaunchIntentForPackage(App);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (launchIntent == null) {
            return;
        }
        // Needed because the target app's activity runs in its own task, separate from this one.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);

        startActivity(launchIntent);
    }

    /**
     * Leaving the screen ends it and clears the flag, so the lock is not kept in the background or
     * in recents.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveProtectAppState("False");
        finishAndRemoveTask();
    }

    /**
     * Both the key and the value are encrypted before storing. Saving "True" or "False" simply
     * overwrites the single entry.
     */
    public void saveProtectAppState(String protectAppState) {


        sp = getSharedPreferences("TePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(encryption.encryptOrNull(SAVED_PROTECT_APP_STATE), encryption.encryptOrNull(protectAppState));

        editor.apply();
    }

    /**
     * Finds the entry only if encrypting the key again gives the same string it was stored under.
     * The stored value is decrypted before it is returned.
     */
    public String readProtectAppState() {
        sp = getSharedPreferences("TePref", Context.MODE_PRIVATE);
        String savedText = sp.getString(encryption.encryptOrNull(SAVED_PROTECT_APP_STATE), encryption.encryptOrNull(""));
        Log.i("Shared FirstStart state", encryption.decryptOrNull(savedText));
        return encryption.decryptOrNull(savedText);
    }

    /**
     * Handles unlocks reported by the listener. The "Done" state finishes the screen and opens the
     * target app just as a correct PIN does; any other state is ignored.
     */
    class UnlockFinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("state").equals("Done")) {

                saveProtectAppState("False");
                finishAndRemoveTask();
                onAppOpen(packageName);
            }
        }
    }

}
