/*
 * Shows a tutorial screen that either sends the user to the device's power-saver settings or skips
 * back to the previous screen, using a layout picked by display height. Opening it hides the
 * activity's navigation and sets the activity's serviceRecoveryShown flag.
 */
package com.prirator.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prirator.Activities.ApplicationActivity;
import com.prirator.R;

public class ServiceRecoveryTutorialFragment extends Fragment {
    private Button service_recovery_tut_btn;
    private TextView skipBtn;
    private ApplicationActivity applicationActivity;

    public static ServiceRecoveryTutorialFragment newInstance() {
        return new ServiceRecoveryTutorialFragment();
    }

    public ServiceRecoveryTutorialFragment() {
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
        DisplayMetrics m=getResources().getDisplayMetrics();

        View view;

        // Layout chosen by screen height in pixels: up to 1280 uses the 1280 layout, up to 1440
        // the 1440 layout (e.g. 1400 px picks the 1440 one), and anything taller the default.
        if(m.heightPixels <=1280) {
            view = inflater.inflate(R.layout.fragment_service_recovery_tutorial_1280, container, false);
        }
        else if(m.heightPixels<=1440)view = inflater.inflate(R.layout.fragment_service_recovery_tutorial_1440, container, false);
        else
            view = inflater.inflate(R.layout.fragment_service_recovery_tutorial, container, false);

        applicationActivity = (ApplicationActivity) getActivity();
        applicationActivity.setNavigationVisibility(false);
        // Marks on the activity that this tutorial has been shown; it is set each time the view is
        // created.
        applicationActivity.serviceRecoveryShown = true;

        service_recovery_tut_btn = view.findViewById(R.id.service_recovery_tut_btn);
        skipBtn = view.findViewById(R.id.skip_btn);

        service_recovery_tut_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recovery state is saved as "true" before the power-saver screen opens; the back
                // navigation then leaves this tutorial.
                applicationActivity.saveRecoveryState("true");
                applicationActivity.startPowerSaverIntent(applicationActivity);
                applicationActivity.backToLastFragment();
            }
        });

        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping returns without saving the recovery state, so it keeps whatever was
                // stored before.
                applicationActivity.backToLastFragment();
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
