/*
 * Shows two action buttons and a cancel link whose labels and results depend on the sourcePage
 * argument, which must be present in the arguments Bundle. In AddApp mode the top button reports
 * create_new and the bottom button reports use_default. The bottom button is disabled when
 * readPassword() returns an empty string. In ProtectApp mode the two buttons report update and
 * remove. With any other sourcePage both buttons send nothing and only go back, while cancel
 * always reports cancel.
 */
package com.prirator.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prirator.Activities.ApplicationActivity;
import com.prirator.R;

/**
 * Action dialog shown as a full fragment. The sourcePage argument picks one of two modes, and each
 * button reports a result string to the activity's protectAppsDialogListener before going back.
 */
public class ProtectAppsDialogFragment extends Fragment {

    private ApplicationActivity applicationActivity;
    /**
     * Taken from the activity when the view is created, so protectAppsDialogListener has to be set
     * before this fragment is shown; every button calls it before backToLastFragment.
     */
    private ProtectAppsDialogListener listener;
    /**
     * Mode selector; a null or unknown value keeps the layout's default texts.
     */
    private String sourcePage = "";

    public static ProtectAppsDialogFragment newInstance() {
        return new ProtectAppsDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_protect_apps_dialog, container, false);

        applicationActivity = (ApplicationActivity) getActivity();
        applicationActivity.setNavigationVisibility(false);

        listener = applicationActivity.protectAppsDialogListener;

        sourcePage = this.getArguments().getString("sourcePage");

        ConstraintLayout bottomButton = view.findViewById(R.id.bottom_btn);
        ConstraintLayout topButton = view.findViewById(R.id.top_btn);

        TextView bottomText = view.findViewById(R.id.bottom_text);
        TextView topText = view.findViewById(R.id.top_text);
        TextView cancelText = view.findViewById(R.id.cancel);
        TextView titleText = view.findViewById(R.id.title);

        if (sourcePage != null && sourcePage.equals("AddApp")) {
            bottomText.setText(getResources().getString(R.string.use_default_pass));
            // Without a stored password there is nothing to reuse, so the bottom button is
            // disabled and dimmed to half opacity.
            if (applicationActivity.readPassword().equals("")) {
                //Disabling button
                bottomButton.setEnabled(false);
                bottomButton.setClickable(false);
                bottomButton.setAlpha(0.5f);
                //End of the disabling button
            }
            topText.setText(getResources().getString(R.string.create_new_app_pass));
        } else if (sourcePage != null && sourcePage.equals("ProtectApp")) {
            titleText.setText(getResources().getString(R.string.alert_choose_action));
        }

        // Reports the mode's create or update choice; the fragment is left in every mode, even
        // when no result was sent.
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sourcePage != null && sourcePage.equals("AddApp")) {
                    listener.onDialogResult("create_new");
                    Log.e("Dialog", "create");
                } else if (sourcePage != null && sourcePage.equals("ProtectApp"))
                    listener.onDialogResult("update");

                applicationActivity.backToLastFragment();
            }
        });

        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sourcePage != null && sourcePage.equals("AddApp"))
                    listener.onDialogResult("use_default");
                else if (sourcePage != null && sourcePage.equals("ProtectApp"))
                    listener.onDialogResult("remove");

                applicationActivity.backToLastFragment();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDialogResult("cancel");
                applicationActivity.backToLastFragment();
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden again on every resume, so navigation stays hidden while this fragment is visible.
        applicationActivity.setNavigationVisibility(false);
    }

    /**
     * Receives one of create_new, use_default, update, remove or cancel.
     */
    public interface ProtectAppsDialogListener {
        public void onDialogResult(String result);
    }

    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Navigation is shown again only in ProtectApp mode; in AddApp mode it stays hidden after
        // the fragment is destroyed.
        if (sourcePage != null && sourcePage.equals("ProtectApp")) {
            applicationActivity.setNavigationVisibility(true);
        }
        super.onDestroy();
    }
}
