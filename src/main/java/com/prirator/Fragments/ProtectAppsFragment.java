/*
 * Shows the apps chosen for locking, two protection toggles and a wheel for the protect time, and
 * saves each choice through the hosting ApplicationActivity's read/save methods. onCreateView
 * builds the wheel values and restores the saved states. It then fills the list from the
 * activity's installed-app list, keeping only packages named in the shared AppItemList singleton.
 * Tapping a row's switch starts a fixed sequence: onItemSelected remembers the row, a
 * double-authentication screen reports to onAuthenticationResult, and a dialog then reports to
 * onDialogResult, which either opens password setup or removes the app. The row kept in dataLocal
 * and positionLocal is the state those three callbacks share.
 */
package com.prirator.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lantouzi.wheelview.WheelView;
import com.prirator.Activities.ApplicationActivity;
import com.prirator.AppLock.AppItemList;
import com.prirator.AppLock.AppLockAdapter;
import com.prirator.AppLock.AppLockItem;
import com.prirator.R;

import java.util.ArrayList;
import java.util.List;

public class ProtectAppsFragment extends Fragment implements AppLockAdapter.AppLockItemAdapterListener, DoubleAuthenticationFragment.DoubleAuthenticationListener, ProtectAppsDialogFragment.ProtectAppsDialogListener {
    private ConstraintLayout addBtn, emptyHolder, protectAppsSettings, enableNotificationProtection, enableRecentsProtection;
    private Switch enableNotificationProtectionSwitch, enableRecentsProtectionSwitch;
    private RecyclerView recyclerView = null;
    private WheelView mWheelView;
    private AppLockAdapter mAdapter;
    /**
     * Rows backing mAdapter; when non-empty after onCreateView it ends with two placeholder rows.
     */
    private List<AppLockItem> dataList;
    /**
     * Row handed to onItemSelected and kept until onDialogResult acts on it; it is only set there,
     * so the dialog path expects a row to have been tapped first.
     */
    private AppLockItem dataLocal;
    /**
     * Adapter position of that row, used by the remove path to delete it from dataList.
     */
    private int positionLocal;
    private ApplicationActivity applicationActivity;
    /**
     * Wheel values as strings, built in onCreateView and searched again in onResume to map the
     * saved time to an index.
     */
    private ArrayList<String> list = null;


    public static ProtectAppsFragment newInstance() {
        return new ProtectAppsFragment();
    }

    public ProtectAppsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_protect_apps, container, false);
        // The cast expects the fragment to be hosted by ApplicationActivity; every later call goes
        // through this reference.
        applicationActivity = (ApplicationActivity) getActivity();
        applicationActivity.setNavigationVisibility(true);



        addBtn = view.findViewById(R.id.add_btn);
        emptyHolder = view.findViewById(R.id.empty_holder);

        protectAppsSettings = view.findViewById(R.id.protectAppsSettings);
        enableNotificationProtection = view.findViewById(R.id.enableNotificationProtection);
        enableRecentsProtection = view.findViewById(R.id.enableRecentsProtection);
        enableNotificationProtectionSwitch = view.findViewById(R.id.enableNotificationProtectionSwitch);
        enableRecentsProtectionSwitch = view.findViewById(R.id.enableRecentsProtectionSwitch);
        mWheelView = view.findViewById(R.id.horizontalWheelView);

       //Проверка отображения кнопки Защищать гово приложеняи при старте

        if(applicationActivity.readRecentsProtectionState().equals("True"))   {
            enableRecentsProtectionSwitch.setChecked(true);
        }
        else {
            enableRecentsProtectionSwitch.setChecked(false);
        }


        enableRecentsProtection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole row acts as the toggle: flip the switch first, then persist whatever
                // state it now shows.
                enableRecentsProtectionSwitch.setChecked(!enableRecentsProtectionSwitch.isChecked());

                if(enableRecentsProtectionSwitch.isChecked()) {
                    applicationActivity.saveRecentsProtectionState("True");
                }
                else {
                    applicationActivity.saveRecentsProtectionState("False");
                }
            }
        });


        //Проверка нотификейшн вкл или выкл

        if (applicationActivity.readNotificationState().equals("true")){
            enableNotificationProtectionSwitch.setChecked(true);
        }
        else {
            enableNotificationProtectionSwitch.setChecked(false);
        }

        enableNotificationProtection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableNotificationProtectionSwitch.setChecked(!enableNotificationProtectionSwitch.isChecked());

                if (enableNotificationProtectionSwitch.isChecked()) {
                    applicationActivity.saveNotificationState("true");
                    applicationActivity.loadNotificationProtectionTutorialFragment();
                } else {
                    // Turning off records "false"; on API 22 and up the system
                    // notification-listener settings screen is also opened, but only when some
                    // activity can handle the intent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        Intent openSettingsIntent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        if (openSettingsIntent.resolveActivity(applicationActivity.getPackageManager()) != null) {
                            startActivity(openSettingsIntent);
                        }
                    }
                    applicationActivity.saveNotificationState("false");
                }
            }
        });

        // Builds 19 wheel values: "0", then steps of 5 up to 60, then steps of 10 up to 120
        // because the extra i+=5 past 60 doubles the step; e.g. i=65 becomes 70, next 75 becomes
        // 80, until 120 ends the loop.
        list = new ArrayList<String>();
        list.add(String.valueOf(0));
        for (int i=5; i <= 120; i += 5) {
            if (i > 60) {
                i+=5;
            }
            list.add(String.valueOf(i));
        }

        mWheelView.setItems(list);

        // Time WV selected item
        if (applicationActivity.readTimeForProtect().length() == 0)
        {

            // No saved time yet: default to "15", found at index 3, and save it so later reads see
            // a value.
            int index = 0;
            for (int i = 0; i < list.size(); i++)
            {
                if (list.get(i).equals("15"))
                {
                    index = i;
                }
            }

            mWheelView.selectIndex(index);
            applicationActivity.saveTimeForProtect("15");
        }
        else if (applicationActivity.readTimeForProtect().equals("0"))
        {
            // A saved "0" is the first entry, so no search is needed.
            mWheelView.selectIndex(0);
        }

        else {
            // Any other saved value is looked up by string; if it isn't in the list, index stays 0
            // and the wheel shows "0" while the stored value is left unchanged.
            int index = 0;

            for (int i = 0; i < list.size(); i++)
            {
                if (list.get(i).equals(applicationActivity.readTimeForProtect()))
                {
                    index = i;
                }
            }
            mWheelView.selectIndex(index);
        }




        mWheelView.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onWheelItemSelected(int position) {
                // Stores the selected label itself, e.g. position 13 saves "70", so values saved
                // here are strings from this list.
                applicationActivity.saveTimeForProtect(mWheelView.getItems().get(position));
            }
        });


        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                applicationActivity.loadAddAppsFragment();

            }
        });

        recyclerView = view.findViewById(R.id.protected_apps);

        dataList = new ArrayList<>();
        mAdapter = new AppLockAdapter(applicationActivity, dataList ,this);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(applicationActivity.getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        // Loads the persisted lock list and copies its names and passwords into the AppItemList
        // singleton, which the membership test below and the removal in onDialogResult both use.
        AppItemList appItemList = applicationActivity.readAppsToLock();
        AppItemList.getInstance().setData(appItemList.getNameList(),appItemList.getPassList()); //Считываем во время заполнения ректвью

        // Only installed apps whose package name is in the lock list become rows, each shown with
        // its switch on.
        if (applicationActivity != null && applicationActivity.appList != null) {
            for (int i = 0; i < applicationActivity.appList.size(); i++) {
                Log.e("??", "!!");
                if (AppItemList.getInstance().getNameList().contains(applicationActivity.appList.get(i).getPackageName()))
                    dataList.add(new AppLockItem(applicationActivity.appList.get(i).getName(), applicationActivity.appList.get(i).getPackageName(), applicationActivity.appList.get(i).getImage(), true));
                // Called from onCreateView on the main thread, runOnUiThread runs the block at
                // once, so the adapter is refreshed and the list shown after each app is checked.
                applicationActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        if (!dataList.isEmpty()) {
                            protectAppsSettings.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.VISIBLE);
                            emptyHolder.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }

        if (!dataList.isEmpty()) {
            // The "app_protected" analytics event carries the phone data and is logged while the
            // first-launch flag is anything but "False"; saving "False" right after limits it to
            // the first time a list with protected apps is shown.
            if (applicationActivity != null && !applicationActivity.readFirstLaunchState().equals("False")) {
                Bundle bundle = new Bundle();
                bundle.putString("full_text", applicationActivity.readPhoneData());
                applicationActivity.mFirebaseAnalytics.logEvent("app_protected", bundle);
            }

            if(applicationActivity != null)
                applicationActivity.saveFirstLaunchState("False");

            // Two placeholder rows end a non-empty list; onDialogResult relies on this count,
            // treating a list of exactly two rows as having no real apps left.
            dataList.add(new AppLockItem("empty_item", "null", null,true));
            dataList.add(new AppLockItem("empty_item", "null", null,true));

            protectAppsSettings.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            emptyHolder.setVisibility(View.INVISIBLE);
        }
        else {
            // Empty state: hide the settings block and the list, show the empty holder.
            protectAppsSettings.setVisibility(View.GONE);
            recyclerView.setVisibility(View.INVISIBLE);
            emptyHolder.setVisibility(View.VISIBLE);
        }

        mAdapter.notifyDataSetChanged();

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


    @Override
    public void onItemSelected(AppLockItem data, int position, Switch switchLocal) {
        dataLocal = data;
        positionLocal = position;

        // The switch is forced back on, so the app stays shown as protected until authentication
        // and the dialog decide otherwise.
        switchLocal.setChecked(true);

        Log.e("VUSOV",data.getPackageName());
        // The package name goes with the request; the answer arrives in onAuthenticationResult.
        applicationActivity.loadDoubleAuthenticationFragment(this, data.getPackageName());


    }
    @Override
    public void onAuthenticationResult(int result) {
        Log.e("ITS DONE", " !!!!!!!!!!");
        // Only result 1 continues to the update/remove dialog; any other result leaves the row as
        // it is.
        if (result == 1){
            applicationActivity.loadProtectAppDialogFragment(this, "ProtectApp");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the notification switch and wheel selection when returning, since other
        // screens can change or reset these stored values; the same three-case mapping as
        // onCreateView is used, including saving "15" when nothing is stored.
        applicationActivity.setNavigationVisibility(true);

        if(applicationActivity.readNotificationState().equals("true")) {
            enableNotificationProtectionSwitch.setChecked(true);
        }
        else {
            enableNotificationProtectionSwitch.setChecked(false);
        }

        //Чтение времени wv после сброса настроек
        if (applicationActivity.readTimeForProtect().length() == 0)
        {
            int index = 0;
            for (int i = 0; i < list.size(); i++)
            {
                if (list.get(i).equals("15"))
                {
                    index = i;
                }
            }
            mWheelView.selectIndex(index);
            applicationActivity.saveTimeForProtect("15");
        }
        else if (applicationActivity.readTimeForProtect().equals("0"))
        {
            mWheelView.selectIndex(0);

        }

        else {
            int index = 0;

            for (int i = 0; i < list.size(); i++)
            {
                if (list.get(i).equals(applicationActivity.readTimeForProtect()))
                {
                    index = i;
                }
            }
            mWheelView.selectIndex(index);
        }



    }

    @Override
    public void onDialogResult(String updateOrRemove) {
        if (updateOrRemove.equals("update"))
        {
            // The password screen is loaded through a post to the main looper, so it runs after
            // the current callback returns rather than inside it.
            Handler handler = new Handler( Looper.getMainLooper() );
            handler.post(new Runnable() {
                @Override
                public void run() {
                    applicationActivity.setNavigationVisibility(false);
                    applicationActivity.loadSetPasswordFragment(dataLocal.getPackageName());
                }
            });

        }
        else if (updateOrRemove.equals("remove"))
        {
            // Removal updates the singleton, persists it and flags that the lock data needs
            // updating before the visible list is touched.
            AppItemList.getInstance().removeItem(dataLocal.getPackageName());
            applicationActivity.saveAppsToLock(AppItemList.getInstance());
            applicationActivity.saveAppsNeedUpdate("true");
            // positionLocal is the position onItemSelected recorded for the tapped row.
            dataList.remove(positionLocal);
            // With both placeholders present, a size of 2 means the last real app was removed,
            // e.g. 3 rows minus one leaves only placeholders, so they are cleared to show the
            // empty state.
            if (dataList.size()==2)dataList.clear();
            mAdapter.notifyDataSetChanged();
            if (dataList.isEmpty()) {
                protectAppsSettings.setVisibility(View.GONE);
                recyclerView.setVisibility(View.INVISIBLE);
                emptyHolder.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

}
