/*
 * Shows a settings screen with one logging switch and three mutually exclusive language switches,
 * and keeps their state through ApplicationActivity. onCreateView sets each switch from the stored
 * value before any listener is attached, so those first setChecked calls save nothing. After that
 * it wires the listeners. Turning a language switch on does several things in turn: it unchecks
 * the other two, stores and applies the locale, and retitles the bottom navigation. It then
 * detaches and reattaches this fragment, so the view is inflated again and the switches are set
 * again from the stored language.
 */
package com.prirator.Fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.prirator.Activities.ApplicationActivity;
import com.prirator.R;

import java.util.Objects;

public class SettingsFragment extends Fragment {
    /**
     * This is the host activity, cast in onCreateView. Every read, save and locale call goes
     * through it.
     */
    private ApplicationActivity applicationActivity;
    private Switch logsSwitch;
    private Switch engSwitch;
    private Switch ruSwitch;
    private Switch zhSwitch;
    private Switch brightnessSwitch;
    public SettingsFragment(){};
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_settings,container,false);
        // The cast throws ClassCastException if any other activity hosts this fragment.
        applicationActivity = (ApplicationActivity) getActivity();
        applicationActivity.setNavigationVisibility(false);
        logsSwitch = v.findViewById(R.id.logsSwitch);
        engSwitch = v.findViewById(R.id.engSwitch);
        zhSwitch = v.findViewById(R.id.zhSwitch);
        ruSwitch = v.findViewById(R.id.ruSwitch);
        // The logs flag is stored as the text "True" or "False". Any stored value other than
        // "True" leaves the switch off.
        if(applicationActivity.readLogsState().equals("True"))
        {
            logsSwitch.setChecked(true);
        }
        else
        {
            logsSwitch.setChecked(false);
        }
        // Any stored language other than "zh" or "ru" falls to the English branch, which stores
        // "en", so an unknown code is replaced. Each branch applies the locale again on every view
        // creation, including the one that follows a language change.
        if(applicationActivity.readLanguage().equals("zh"))
        {
            Log.e("ISO3 is ", "zho");
            applicationActivity.saveLanguage("zh");
            applicationActivity.setAppLocale("zh");
            zhSwitch.setChecked(true);
            engSwitch.setChecked(false);
            ruSwitch.setChecked(false);
        }
        else if(applicationActivity.readLanguage().equals("ru"))
        {
            Log.e("ISO3 is ", "rus");
            applicationActivity.saveLanguage("ru");
            applicationActivity.setAppLocale("ru");
            ruSwitch.setChecked(true);
            engSwitch.setChecked(false);
            zhSwitch.setChecked(false);
        }
        else
        {
            Log.e("ISO3 is ", "eng");
            applicationActivity.saveLanguage("en");
            applicationActivity.setAppLocale("en");
            engSwitch.setChecked(true);
            zhSwitch.setChecked(false);
            ruSwitch.setChecked(false);
        }

        // The flag is saved as text so it matches the "True" comparison made when the view is
        // built.
        logsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    applicationActivity.saveLogsState("True");
                }
                else
                {
                    applicationActivity.saveLogsState("False");
                }
            }
        });

        // Unchecking the other two switches fires their listeners with isChecked false, and those
        // do nothing, so only the newly checked language is saved. Turning this switch off by hand
        // saves nothing, so all three may show off until the view is built again.
        engSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    zhSwitch.setChecked(false);
                    ruSwitch.setChecked(false);
                    applicationActivity.saveLanguage("en");
                    applicationActivity.setAppLocale("en");
                    // The titles are read by resource id after setAppLocale, so menu items 0 to 2
                    // take the strings in effect after the change. The menu must have at least
                    // three items.
                    applicationActivity.bottomNavigationView.getMenu().getItem(0).setTitle(R.string.menu_first);
                    applicationActivity.bottomNavigationView.getMenu().getItem(1).setTitle(R.string.menu_second);
                    applicationActivity.bottomNavigationView.getMenu().getItem(2).setTitle(R.string.menu_third);
                    // requireNonNull throws if the fragment is no longer attached to a manager
                    // when the switch fires.
                    FragmentTransaction ft = Objects.requireNonNull(getFragmentManager()).beginTransaction();

                    /** Check whether the SDK version is Oreo or not */
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        //Ignore
                    } else {
                        // This FragmentTransaction only has setReorderingAllowed from API 26,
                        // hence the guard. With reordering off, the detach and the attach run in
                        // the order written.
                        ft.setReorderingAllowed(false);
                    }
                    // Detaching and reattaching the same fragment runs onCreateView again, which
                    // rebuilds the view with the new locale's strings.
                    ft.detach(SettingsFragment.this).attach(SettingsFragment.this).commit();
                }
            }
        });

        // This listener takes the same steps as the English one, with "zh".
        zhSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    engSwitch.setChecked(false);
                    ruSwitch.setChecked(false);
                    applicationActivity.saveLanguage("zh");
                    applicationActivity.setAppLocale("zh");
                    applicationActivity.bottomNavigationView.getMenu().getItem(0).setTitle(R.string.menu_first);
                    applicationActivity.bottomNavigationView.getMenu().getItem(1).setTitle(R.string.menu_second);
                    applicationActivity.bottomNavigationView.getMenu().getItem(2).setTitle(R.string.menu_third);
                    FragmentTransaction ft = Objects.requireNonNull(getFragmentManager()).beginTransaction();

                    /** Check whether the SDK version is Oreo or not */
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        //Ignore
                    } else {
                        ft.setReorderingAllowed(false);
                    }
                    ft.detach(SettingsFragment.this).attach(SettingsFragment.this).commit();
                }
            }
        });

        // This listener takes the same steps as the English one, with "ru".
        ruSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    engSwitch.setChecked(false);
                    zhSwitch.setChecked(false);
                    applicationActivity.saveLanguage("ru");
                    applicationActivity.setAppLocale("ru");
                    applicationActivity.bottomNavigationView.getMenu().getItem(0).setTitle(R.string.menu_first);
                    applicationActivity.bottomNavigationView.getMenu().getItem(1).setTitle(R.string.menu_second);
                    applicationActivity.bottomNavigationView.getMenu().getItem(2).setTitle(R.string.menu_third);
                    FragmentTransaction ft = Objects.requireNonNull(getFragmentManager()).beginTransaction();

                    /** Check whether the SDK version is Oreo or not */
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        //Ignore
                    } else {
                        ft.setReorderingAllowed(false);
                    }
                    ft.detach(SettingsFragment.this).attach(SettingsFragment.this).commit();
                }
            }
        });

        brightnessSwitch = v.findViewById(R.id.brightnessSwitch);
        return v;
    }
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
    }
    @Override
    public void onDetach(){
        super.onDetach();
    }
}
