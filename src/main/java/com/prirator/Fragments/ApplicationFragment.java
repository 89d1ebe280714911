/*
 * Main screen that shows images from DataService and lets the user register a face, create or
 * change the password and turn device unlock on or off. It also asks once for consent to logs.
 * Button handlers call the activity's load methods, and a change is routed through
 * loadDoubleAuthenticationFragment first when a password exists. onAuthenticationResult carries
 * out the chosen action once a request code comes back. fragmentLogic runs both when the view is
 * built and on every resume, so the switch and the consent dialog follow values that other screens
 * may have saved.
 */
package com.prirator.Fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirator.Activities.ApplicationActivity;
import com.prirator.R;
import com.prirator.ViewHolder.DataService;
import com.prirator.ViewHolder.ImageAdapter;

public class ApplicationFragment extends Fragment implements DoubleAuthenticationFragment.DoubleAuthenticationListener {
    private ImageView settingsBtn;
    private ApplicationActivity applicationActivity;
    private ConstraintLayout registerFaceBtn = null;
    private ConstraintLayout setPasswordBtn = null;
    private TextView setPassText = null;
    private ImageAdapter adapter = null;
    private RecyclerView recyclerView = null;
    private Switch enableDeviceSwitch = null;
    private ConstraintLayout enableDeviceBtn = null;
    private ImageView roundImage = null;

    /**
     * Consent dialog for logs, built in onCreateView and shown from fragmentLogic.
     */
    private AlertDialog.Builder builder;
    /**
     * Keeps this fragment instance from showing the consent dialog a second time, for example on
     * resume before a choice is saved.
     */
    private boolean dialogShown = false;

    public static ApplicationFragment newInstance() {
        return new ApplicationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Screens at most 1280 pixels tall get the compact layout. For example, a 1280-pixel
        // display uses fragment_application_1280, while a 1920-pixel one uses
        // fragment_application.
        if(getResources().getDisplayMetrics().heightPixels <= 1280){
            view = inflater.inflate(R.layout.fragment_application_1280, container, false);
        }else{
            view = inflater.inflate(R.layout.fragment_application, container, false);
        }
        applicationActivity = (ApplicationActivity) getActivity();
        applicationActivity.setNavigationVisibility(true);

        settingsBtn = view.findViewById(R.id.settings_btn);
        setPasswordBtn = view.findViewById(R.id.create_pin_btn);
        registerFaceBtn = view.findViewById(R.id.register_face_again);
        enableDeviceSwitch = view.findViewById(R.id.enable_unlock_switch);
        enableDeviceBtn = view.findViewById(R.id.enable_unlock_btn);
        roundImage = view.findViewById(R.id.round_photo_img);
        recyclerView = view.findViewById(R.id.applications_list);
        recyclerView.setHasFixedSize(false);
        adapter = new ImageAdapter(DataService.getInstance().getImagesModel());
        recyclerView.setAdapter(adapter);

        // One span in horizontal orientation gives a single row of images that scrolls sideways.
        GridLayoutManager mLayoutManager = new GridLayoutManager(applicationActivity, 1);
        mLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(mLayoutManager);

        setPassText = view.findViewById(R.id.create_pin_text);

        // The "create pin" text is set only when no password is stored; otherwise the layout's own
        // text stays.
        if(applicationActivity.readPassword().length() == 0){
            setPassText.setText(R.string.create_pin);
        }

        // When a trained face is loaded, the first DataService image is shown in the round view,
        // so the list must hold at least one image then.
        if (applicationActivity.isTrainedFaceLoaded) {
            Log.e("ImgWidth", String.valueOf(DataService.getInstance().getImagesModel().get(0).getImgBitmap().getWidth()));
            Log.e("ViewWidth", roundImage.getWidth() + " " + roundImage.getMeasuredWidth());
            roundImage.setImageBitmap(DataService.getInstance().getImagesModel().get(0).getImgBitmap());
        }

        // The switch itself ignores taps; only enableDeviceBtn's handler changes it, so turning
        // unlock on or off always goes through the checks below.
        enableDeviceSwitch.setClickable(false);

        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applicationActivity.loadSettingsFragment();
            }
        });

        registerFaceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no trained face, photos can be taken directly. With a face and a password,
                // the user must authenticate first. With a face but no password, there is nothing
                // to check and photos open directly.
                if (!applicationActivity.isTrainedFaceLoaded) {
                    applicationActivity.loadTakePhotosFragment();
                } else if(applicationActivity.readPassword().length() != 0){
                    applicationActivity.loadDoubleAuthenticationFragment(ApplicationFragment.this, "RegFaceBtn");
                } else {
                    applicationActivity.loadTakePhotosFragment();
                }
            }
        });

        setPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty stored password leads to the password tutorial. An existing one must be
                // confirmed by authentication before it can be changed.
                if(applicationActivity.readPassword().equals("")){
                    applicationActivity.loadSetPasswordTutorialFragment("");
                } else {
                    applicationActivity.loadDoubleAuthenticationFragment(ApplicationFragment.this, "SetPassBtn");
                }
            }
        });

        enableDeviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A checked switch means unlock is on, and turning it off requires authentication.
                // The switch is cleared later in onAuthenticationResult.
                if(enableDeviceSwitch.isChecked()){
                    applicationActivity.loadDoubleAuthenticationFragment(ApplicationFragment.this, "");
                } else {
                    if(applicationActivity.readPassword().equals("")){
                        // Unlock cannot be enabled without a password, so the tutorial is opened
                        // with the "EnableUnlock" argument.
                        applicationActivity.loadSetPasswordTutorialFragment("EnableUnlock");
                    }else{
                        Bundle params = new Bundle();
                        params.putString("full_text", applicationActivity.readPhoneData());
                        applicationActivity.mFirebaseAnalytics.logEvent("enable_unlock", params);

                        // The switch is checked and "true" is saved together, which keeps the view
                        // in line with readDeviceNeedLockState in fragmentLogic.
                        enableDeviceSwitch.setChecked(true);
                        applicationActivity.saveDeviceNeedLockState("true");
                        // Settings.System.canWrite exists from API 23. When the app may not yet
                        // modify system settings, the brightness tutorial is opened.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                            if(!Settings.System.canWrite(applicationActivity)){
                                applicationActivity.loadBrightnessTutorialFragment();
                            }
                        }
                    }
                }
            }
        });

        builder = new AlertDialog.Builder(applicationActivity);
        // The dialog is not cancelable, so it closes only through a button, and each button saves
        // "True" or "False" as the logs state.
        builder.setTitle(getResources().getString(R.string.logs_dialog_title))
                .setMessage(getResources().getString(R.string.logs_dialog_msg))
                .setPositiveButton(getResources().getString(R.string.logs_dialog_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        applicationActivity.saveLogsState("True");
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.logs_dialog_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        applicationActivity.saveLogsState("False");
                        dialog.cancel();
                    }
                }).setCancelable(false);
        builder.create();

        fragmentLogic();
        return view;
    }

    private void fragmentLogic() {
        // The dialog appears only once a face or a password exists, only while the stored logs
        // state reads as empty, and only once per instance.
        if ((applicationActivity.isTrainedFaceLoaded || !applicationActivity.readPassword().equals("")) && applicationActivity.readLogsState().equals("") && !dialogShown) {
            dialogShown = true;
            builder.show();
        }
        // Any stored value other than the string "true", including an empty one, leaves the switch
        // unchecked.
        if (applicationActivity.readDeviceNeedLockState().equals("true")) {
            enableDeviceSwitch.setChecked(true);
        } else {
            enableDeviceSwitch.setChecked(false);
        }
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
    public void onResume(){
        super.onResume();
        // Runs again on resume so that changes saved while other fragments were shown, such as
        // unlock being enabled, are reflected here.
        fragmentLogic();
        // Navigation stays hidden while the activity reports that data is still loading.
        if (!applicationActivity.dataIsLoading){
            applicationActivity.setNavigationVisibility(true);
        }

        // When the activity asks for a lock and a password exists, the password lock screen is
        // shown over this one.
        if(applicationActivity.isNeedLock && applicationActivity.readPassword().length() != 0){
            applicationActivity.loadPasswordLockFragment();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onAuthenticationResult(int requestCode) {
        Log.e("appRES", "11");
        // Code 1 turns device unlock off. The switch update is posted to the UI thread, while the
        // "false" state is saved right away.
        if (requestCode == 1) {
            Log.e("appRES", "22");
            applicationActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    enableDeviceSwitch.setChecked(false);
                }
            });
            applicationActivity.saveDeviceNeedLockState("false");
        }
        else if (requestCode == 2) {
            applicationActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applicationActivity.loadTakePhotosFragment();
                }
            });
        }
        else if(requestCode == 3){
            applicationActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applicationActivity.loadSetPasswordFragment("");
                }
            });
        }
    }
}
