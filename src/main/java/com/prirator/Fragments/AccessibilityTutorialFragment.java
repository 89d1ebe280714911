/*
 * Shows a tutorial screen that asks the user to turn on an accessibility service. It picks a
 * layout by screen height, matches the app language to the device language and colors parts of the
 * instruction text. Its button opens the accessibility settings and then, depending on the
 * activity's power-saver check, moves on to the service recovery tutorial or back to the previous
 * screen. Each resume checks whether accessibility is already on and, if so, leaves the screen.
 * All of this work goes through the hosting ApplicationActivity.
 */
package com.prirator.Fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prirator.Activities.ApplicationActivity;
import com.prirator.R;

import java.util.Locale;
import java.util.Objects;

public class AccessibilityTutorialFragment extends Fragment {

    private Button accessibility_tutorial_btn;
    /**
     * Set in onCreateView. The button listener and onResume both depend on it, so the view must
     * exist before either of them runs.
     */
    private ApplicationActivity applicationActivity;
    private TextView accent_text;

    public AccessibilityTutorialFragment(){

    }

    public static AccessibilityTutorialFragment newInstance(){
        return new AccessibilityTutorialFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView;
        // Height in physical pixels, not dp, picks the layout: up to 1280 gives the _1280 file, up
        // to 1440 the _1440 one, up to 1920 the _1920 one, and anything taller the default. For
        // example, 1400 px fails the first test and passes the second, so it gets the 1440 layout.
        int height = getResources().getDisplayMetrics().heightPixels;
        if(height <= 1280) {
            rootView = layoutInflater.inflate(R.layout.fragment_accessibility_tutorial_1280, container, false);
        }
        else
        if(height <= 1440) {
            rootView = layoutInflater.inflate(R.layout.fragment_accessibility_tutorial_1440, container, false);
        }else
            if(height <= 1920) {
                rootView = layoutInflater.inflate(R.layout.fragment_accessibility_tutorial_1920, container, false);
            }else{
                rootView = layoutInflater.inflate(R.layout.fragment_accessibility_tutorial, container, false);
            }

        // The cast throws ClassCastException if any other activity hosts this fragment.
        applicationActivity = ((ApplicationActivity)getActivity());
        accessibility_tutorial_btn = rootView.findViewById(R.id.accissibility_tutorial_btn);
        accent_text = rootView.findViewById(R.id.text_accent);

        // Hides the bottom navigation while the tutorial is on screen. onCreateView already runs
        // on the UI thread, so runOnUiThread runs this at once.
        applicationActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                applicationActivity.setNavigationVisibility(false);
            }
        });

        // The text is read from the resources in effect before the locale is switched below.
        Spannable span = new SpannableString(getString(R.string.activation_tut1));

        Log.e("ISO3 IS",Locale.getDefault().getISO3Language());
        // English and every language other than Chinese take the same steps. Each saves and
        // applies "en", colors two ranges, and sets the three bottom menu titles again from string
        // resources after the locale change.
        if(Locale.getDefault().getISO3Language().equals("eng")) {
            applicationActivity.saveLanguage("en");
            applicationActivity.setAppLocale("en");
            // Colors characters 27 to 46 and, on the next line, 50 to 68, because end indexes are
            // exclusive. setSpan throws IndexOutOfBoundsException if the loaded string is shorter
            // than 69 characters.
            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 27, 47, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 50, 69, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            applicationActivity.bottomNavigationView.getMenu().getItem(0).setTitle(R.string.menu_first);
            applicationActivity.bottomNavigationView.getMenu().getItem(1).setTitle(R.string.menu_second);
            applicationActivity.bottomNavigationView.getMenu().getItem(2).setTitle(R.string.menu_third);
            FragmentTransaction fragmentTransaction = Objects.requireNonNull(getFragmentManager()).beginTransaction();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                fragmentTransaction.setReorderingAllowed(false);
            }
        }else  if(Locale.getDefault().getISO3Language().equals("zho")) {
            applicationActivity.saveLanguage("zh");
            applicationActivity.setAppLocale("zh");
            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 1, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            applicationActivity.bottomNavigationView.getMenu().getItem(0).setTitle(R.string.menu_first);
            applicationActivity.bottomNavigationView.getMenu().getItem(1).setTitle(R.string.menu_second);
            applicationActivity.bottomNavigationView.getMenu().getItem(2).setTitle(R.string.menu_third);
            FragmentTransaction fragmentTransaction = Objects.requireNonNull(getFragmentManager()).beginTransaction();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                fragmentTransaction.setReorderingAllowed(false);
            }
        } else{
            applicationActivity.saveLanguage("en");
            applicationActivity.setAppLocale("en");
            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 27, 47, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 50, 69, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            applicationActivity.bottomNavigationView.getMenu().getItem(0).setTitle(R.string.menu_first);
            applicationActivity.bottomNavigationView.getMenu().getItem(1).setTitle(R.string.menu_second);
            applicationActivity.bottomNavigationView.getMenu().getItem(2).setTitle(R.string.menu_third);
            FragmentTransaction fragmentTransaction = Objects.requireNonNull(getFragmentManager()).beginTransaction();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                fragmentTransaction.setReorderingAllowed(false);
            }
        }
        accent_text.setText(span, TextView.BufferType.SPANNABLE);

        accessibility_tutorial_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen opens first. If the power-saver check then returns false,
                // the tutorial stays on screen.
                applicationActivity.loadAccessibilitySettings();
                if(applicationActivity.checkPowerSaverIntent(applicationActivity)){
                    // serviceRecoveryShown stops the recovery tutorial from being shown a second
                    // time. Once it has been shown, the button simply goes back.
                    if(!applicationActivity.serviceRecoveryShown){
                        applicationActivity.loadServiceRecoveryTutorialFragment();

                    }else{
                        applicationActivity.backToLastFragment();
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from settings with the service enabled closes this tutorial. Otherwise it
        // stays so the user can try again.
        if(applicationActivity.isAccessibilityEnabled())
            applicationActivity.backToLastFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
