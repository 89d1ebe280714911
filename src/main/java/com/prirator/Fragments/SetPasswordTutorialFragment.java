/*
 * Shows a PIN-creation tutorial whose layout is chosen by screen height and highlights part of
 * three instruction texts. Both buttons pop this fragment and open the set-password screen,
 * passing on the "sourcePage" argument it received; one button first launches the system screen
 * for setting a new device password. The host must be ApplicationActivity, and arguments must be
 * attached before the view is created.
 */
package com.prirator.Fragments;

import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prirator.Activities.ApplicationActivity;
import com.prirator.R;

public class SetPasswordTutorialFragment extends Fragment {
    private ApplicationActivity applicationActivity;
    /**
     * Passed unchanged to loadSetPasswordFragment; if the argument is missing it is null, which is
     * only logged here.
     */
    private String sourcePage = "";
    private Button gosettings, havepin;
    private TextView pintut1,pintut2, pintut3;
    public static SetPasswordTutorialFragment newInstance() {
        SetPasswordTutorialFragment fragment = new SetPasswordTutorialFragment();

        return fragment;
    }

    public SetPasswordTutorialFragment() {

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Chooses a layout by pixel height: heights up to 1280 get the 1280 variant, up to 1920
        // the 1920 variant, and anything taller the default. For example, a 1600-pixel screen gets
        // the 1920 layout.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        View view;
        if (height <= 1280)
        {
            view = inflater.inflate(R.layout.fragment_set_password_tutorial_1280, container, false);
        } else if (height <= 1920)
        {
            view = inflater.inflate(R.layout.fragment_set_password_tutorial_1920, container, false);
        }
        else
        {
            view = inflater.inflate(R.layout.fragment_set_password_tutorial, container, false);
        }
        applicationActivity = (ApplicationActivity)getActivity();
        applicationActivity.setNavigationVisibility(false);
        sourcePage = getArguments().getString("sourcePage");
        gosettings = view.findViewById(R.id.settings_btn);
        havepin = view.findViewById(R.id.have_pin);
        pintut1 = view.findViewById(R.id.pin_tut1);
        pintut2 = view.findViewById(R.id.pin_tut2);
        pintut3 = view.findViewById(R.id.pin_tut3);
        // The highlight ranges are fixed character offsets for the English and Russian strings;
        // most run to the end of the string, but the second English one stops at index 63. These
        // offsets must be changed whenever those strings are edited.
        Spannable spannable1 = new SpannableString(getString(R.string.createpin_tut1));
        Spannable spannable2 = new SpannableString(getString(R.string.createpin_tut2));
        Spannable spannable3 = new SpannableString(getString(R.string.createpin_tut3));
        if (applicationActivity.readLanguage().equals("en"))
        {
            spannable1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 14, spannable1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 46, 63, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 95, spannable3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if(applicationActivity.readLanguage().equals("ru"))
        {
            spannable1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 17, spannable1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 56, spannable2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 90, spannable3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else
        {
            // Other languages get zero-length spans, so the text stays uncolored.
            spannable1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 1, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 1, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 1, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        pintut1.setText(spannable1, TextView.BufferType.SPANNABLE);
        pintut2.setText(spannable2, TextView.BufferType.SPANNABLE);
        pintut3.setText(spannable3, TextView.BufferType.SPANNABLE);
        if (sourcePage != null && !sourcePage.equals(""))
        {
            Log.e("SourcePage", sourcePage);
        } else
        {
            Log.e("SourcePage", "empty");
        }
        gosettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches the system password settings and then replaces this tutorial with the
                // PIN screen behind it, so the PIN screen is showing when the user comes back.
                Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                startActivity(intent);
                applicationActivity.backToLastFragment();
                applicationActivity.loadSetPasswordFragment(sourcePage);
            }
        });
        havepin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the system settings: this tutorial is popped first and then the PIN screen
                // is loaded, the same order as the settings button uses.
                applicationActivity.backToLastFragment();
                applicationActivity.loadSetPasswordFragment(sourcePage);
            }
        });
        return view;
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
