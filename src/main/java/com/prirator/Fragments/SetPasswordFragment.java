/*
 * Runs a two-step PIN setup on an on-screen keypad: digits build currentPin, the one action button
 * first moves it into createdPin, and a second entry must then match it. On a match the PIN is
 * stored either for the app named by the "packageName" argument in AppItemList or as the
 * activity's own password, and the screen then returns to the previous fragment. The fields
 * currentPin and createdPin are shared by every handler, and an empty createdPin is what marks
 * step one. The host must be ApplicationActivity, and arguments must be attached before the view
 * is created.
 */
package com.prirator.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prirator.Activities.ApplicationActivity;
import com.prirator.AppLock.AppItemList;
import com.prirator.R;

public class SetPasswordFragment extends Fragment {
    /**
     * The PIN's target: a package name to protect, the marker "EnableUnlock", or empty; the last
     * two store the activity's own password instead.
     */
    private String packageName;
    private TextView step1, step2, pin_hint, title, errorsLabel;
    private ImageView step1img;
    private EditText password_view;
    /**
     * Digits typed in the current step; numberButtonLogic stops it at 16 characters.
     */
    private String currentPin = "";
    /**
     * Empty during step one; it holds the first entry once the user advances, and the confirm
     * handler uses that emptiness to tell the two steps apart.
     */
    private String createdPin = "";
    private ConstraintLayout button_clr;
    private ConstraintLayout btn0,btn1,btn2,btn3,btn4,btn5,btn6,btn7,btn8,btn9;
    private Button set_password_btn;
    /**
     * Set in onCreateView and used by every listener and by onResume.
     */
    private ApplicationActivity applicationActivity;
    public static SetPasswordFragment newInstance() {
        SetPasswordFragment fragment = new SetPasswordFragment();

        return fragment;
    }

    public SetPasswordFragment() {

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_password, container, false);
        Log.e("RES!!!!", "!");
        // The cast requires the hosting activity to be ApplicationActivity.
        applicationActivity = (ApplicationActivity)getActivity();
        applicationActivity.setNavigationVisibility(false);
        // newInstance attaches no arguments, so the creator must supply a Bundle with
        // "packageName" before the view is built.
        packageName = getArguments().getString("packageName");
        Log.e("RES!!!", packageName);
        step1 = view.findViewById(R.id.step1);
        step2 = view.findViewById(R.id.step2);
        step1img = view.findViewById(R.id.doneimg);
        pin_hint = view.findViewById(R.id.pin_hint);
        step1.setTextColor(getResources().getColor(R.color.colorAccent));
        // Colors part of the hint red using fixed character offsets that fit only the English and
        // Russian strings: in English the span covers characters 22 to 40, because the end index
        // 41 is exclusive. If those strings are edited, these offsets must be changed too; an end
        // beyond the string's length makes setSpan throw.
        Spannable spannable = new SpannableString(getString(R.string.pin_hint));
        if (applicationActivity.readLanguage().equals("en")) {
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.error_red)), 22, 41, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (applicationActivity.readLanguage().equals("ru")) {
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.error_red)), 22, 48, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // For any other language the span has zero length at position 1, so nothing is
            // colored.
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.error_red)), 1, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        pin_hint.setText(spannable, TextView.BufferType.SPANNABLE);
        btn0 = view.findViewById(R.id.button0);
        btn1 = view.findViewById(R.id.button1);
        btn2 = view.findViewById(R.id.button2);
        btn3 = view.findViewById(R.id.button3);
        btn4 = view.findViewById(R.id.button4);
        btn5 = view.findViewById(R.id.button5);
        btn6 = view.findViewById(R.id.button6);
        btn7 = view.findViewById(R.id.button7);
        btn8 = view.findViewById(R.id.button8);
        btn9 = view.findViewById(R.id.button9);
        button_clr= view.findViewById(R.id.clr_btn);
        set_password_btn = view.findViewById(R.id.confirm_btn);
        errorsLabel = view.findViewById(R.id.errors_label);

        password_view = view.findViewById(R.id.password_view);
        // Input comes only from the keypad buttons, so the field cannot take focus or bring up the
        // system keyboard.
        password_view.setFocusable(false);
        title = view.findViewById(R.id.title);

        // Each digit button plays the bounce animation and appends its digit through
        // numberButtonLogic; the ten listeners differ only in that digit.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("1");
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("2");
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("3");
            }
        });
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("4");
            }
        });
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("5");
            }
        });
        btn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("6");
            }
        });
        btn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("7");
            }
        });
        btn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("8");
            }
        });
        btn9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("9");
            }
        });
        btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("0");
            }
        });

        // Removes the last digit and clears any error text, then applies the 4 to 16 length rule
        // again so the action button is enabled only for a valid length. On an empty PIN nothing
        // is removed and the button stays disabled.
        button_clr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("btn_clr", "1");
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                errorsLabel.setText("");
                if(!(currentPin.length() == 0))
                {
                    currentPin = currentPin.substring(0, currentPin.length() - 1);
                    password_view.setText(currentPin);
                }
                if (currentPin.length()>= 4 && currentPin.length() <=16)
                {
                    set_password_btn.setClickable(true);
                    set_password_btn.setAlpha(1);
                } else
                {
                    set_password_btn.setClickable(false);
                    set_password_btn.setAlpha(0.5f);
                }
            }
        });

        // One button serves both steps: with createdPin empty it advances from entry to
        // confirmation, and otherwise it compares the confirmation with the first entry.
        set_password_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(createdPin.length() == 0)) {
                    if (currentPin.equals(createdPin)) {
                        if (packageName != null && !packageName.equals("")) {
                            Log.e("pck", packageName);
                        } else {
                            Log.e("pck!", "Empty");
                        }

                        // Any packageName other than empty or "EnableUnlock" names an app to
                        // protect: its PIN goes into AppItemList, the list is saved through the
                        // activity, and the apps-need-update flag is set to "true".
                        if (!packageName.equals("") && !packageName.equals("EnableUnlock")) {

                            // The message is chosen before addItem runs, so an app that is already
                            // protected gets the "changed" text and a new app gets the "created"
                            // text.
                            if (AppItemList.getInstance().isAppProtected(packageName)) {
                                Toast.makeText(applicationActivity, getResources().getString(R.string.pass_changed), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(applicationActivity, getResources().getString(R.string.pass_created), Toast.LENGTH_SHORT).show();
                            }

                            AppItemList.getInstance().addItem(packageName, createdPin);
                            Log.e("Created", packageName);
                            applicationActivity.saveAppsToLock(AppItemList.getInstance());
                            applicationActivity.saveAppsNeedUpdate("true");
                            applicationActivity.backToLastFragment();
                        }
                        else {
                            // Otherwise the PIN becomes the activity's own password; a stored
                            // password that is not empty selects the "changed" message.
                            if (applicationActivity.readPassword().length() !=0)
                            {
                                Toast.makeText(applicationActivity, getResources().getString(R.string.pass_changed), Toast.LENGTH_SHORT).show();
                            } else
                            {
                                Toast.makeText(applicationActivity, getResources().getString(R.string.pass_created), Toast.LENGTH_SHORT).show();
                            }
                            applicationActivity.savePassword(createdPin);
                            // For "EnableUnlock" the device lock state is also switched on and an
                            // extra analytics event is logged before the general password_created
                            // event.
                            if (packageName.equals("EnableUnlock")) {
                                Log.e("pck2", packageName);
                                applicationActivity.saveDeviceNeedLockState("true");
                                Bundle params = new Bundle();
                                params.putString("full_text", applicationActivity.readPhoneData());
                                applicationActivity.mFirebaseAnalytics.logEvent("enable_unlock", params);
                            }
                            Bundle params = new Bundle();
                            params.putString("full_text", applicationActivity.readPhoneData());
                            applicationActivity.mFirebaseAnalytics.logEvent("password_created", params);
                            applicationActivity.backToLastFragment();
                            // After returning, on API 23 or later (where Settings.System.canWrite
                            // exists) the brightness tutorial is loaded, but only if the app
                            // cannot write system settings and that tutorial has not been shown
                            // yet.
                            if (packageName.equals("EnableUnlock"))
                            {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (!Settings.System.canWrite(applicationActivity)) {
                                        if (!applicationActivity.isBrightnessTutShown) {
                                            applicationActivity.loadBrightnessTutorialFragment();
                                        }
                                    }
                                }
                            }
                            }
                        }

                     else {
                        // On a mismatch both entries are discarded and the whole UI goes back to
                        // step one, so the user must type the PIN twice again.
                        errorsLabel.setText(R.string.password_error);
                        currentPin = "";
                        createdPin = "";
                        password_view.setText("");
                        title.setText(R.string.enter_pin);
                        set_password_btn.setText(R.string.next);
                        step1img.setVisibility(View.INVISIBLE);
                        step1.setTextColor(getResources().getColor(R.color.colorAccent));
                        step2.setTextColor(getResources().getColor(R.color.colorDisabledLight));
                        set_password_btn.setClickable(false);
                        set_password_btn.setAlpha(0.5f);

                    }
                } else {
                    // Moves from step one to step two: the typed PIN is kept and the field is
                    // cleared. Because the button is enabled only from four digits, createdPin
                    // always has 4 to 16 characters here, and the button stays disabled until four
                    // confirmation digits are entered.
                    createdPin = currentPin;
                    currentPin = "";
                    password_view.setText("");
                    set_password_btn.setText(R.string.confirm);
                    title.setText(R.string.confirm_pin);
                    step2.setTextColor(getResources().getColor(R.color.colorAccent));
                    step1.setTextColor(getResources().getColor(R.color.colorDisabledLight));
                    step1img.setVisibility(View.VISIBLE);
                    set_password_btn.setClickable(false);
                    set_password_btn.setAlpha(0.5f);
                }
            }
        });
        // Starts disabled, since currentPin is empty and below the four-digit minimum.
        set_password_btn.setClickable(false);
        set_password_btn.setAlpha(0.5f);
        return view;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Hides the navigation again on every resume, not only when the view is first created.
        applicationActivity.setNavigationVisibility(false);
    }
    /**
     * Appends the digit unless the PIN already has 16 characters, in which case the length error
     * is shown instead, and then enables the button only for lengths 4 to 16. For example, the
     * fourth digit gives length 4 and enables the button, while a seventeenth press leaves the PIN
     * at 16 and shows the error.
     */
    private void numberButtonLogic(String number)
    {
        if (!(currentPin.length() == 16))
        {
            currentPin = currentPin + number;
            password_view.setText(currentPin);
            errorsLabel.setText("");
        } else
        {
            errorsLabel.setText(getString(R.string.error_password_length));
        }
        if (currentPin.length()>=4 && currentPin.length() <=16)
        {
            set_password_btn.setClickable(true);
            set_password_btn.setAlpha(1);
        } else
        {
            set_password_btn.setClickable(false);
            set_password_btn.setAlpha(0.5f);
        }
    }
}
