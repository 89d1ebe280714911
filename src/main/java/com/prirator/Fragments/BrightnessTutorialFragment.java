package com.prirator.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prirator.Activities.ApplicationActivity;
import com.prirator.R;

/**
 * Tutorial that asks for the write-settings permission, which device unlock needs to change the
 * screen brightness, and opens that system screen.
 */
public class BrightnessTutorialFragment extends Fragment {
    private Button brightness_tut_btn;
    private TextView skipBtn;
    private ApplicationActivity applicationActivity;

    public static BrightnessTutorialFragment newInstance() {
        return new BrightnessTutorialFragment();
    }

    public BrightnessTutorialFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_brightness_tutorial, container, false);

        applicationActivity = (ApplicationActivity) getActivity();
        applicationActivity.setNavigationVisibility(false);
        // Marked as shown as soon as the view is built, even if the user skips.
        applicationActivity.isBrightnessTutShown = true;

        brightness_tut_btn = view.findViewById(R.id.brightness_tut_btn);
        skipBtn = view.findViewById(R.id.brightness_skip_btn);

        brightness_tut_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + applicationActivity.getPackageName()));
                startActivity(intent);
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
