package com.prirator.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prirator.Activities.ApplicationActivity;
import com.prirator.R;

/**
 * Tutorial that opens the notification-listener settings, where NotificationService is turned on
 * so that the notifications of locked apps are hidden.
 */
public class NotificationProtectionTutorialFragment extends Fragment {
    private Button notification_tut_btn;
    private TextView skipBtn;
    private ApplicationActivity applicationActivity;

    public static NotificationProtectionTutorialFragment newInstance() {
        return new NotificationProtectionTutorialFragment();
    }

    public NotificationProtectionTutorialFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_protection_tutorial, container, false);

        applicationActivity = (ApplicationActivity) getActivity();
        applicationActivity.setNavigationVisibility(false);

        notification_tut_btn = view.findViewById(R.id.notification_tut_btn);
        skipBtn = view.findViewById(R.id.notification_skip_btn);

        notification_tut_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                applicationActivity.backToLastFragment();
            }
        });

        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
