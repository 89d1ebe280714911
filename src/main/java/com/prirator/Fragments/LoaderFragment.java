package com.prirator.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirator.Activities.ApplicationActivity;
import com.prirator.R;

/**
 * Progress screen shown while the face model is trained. TakePhotosFragment leaves it when the
 * training is done.
 */
public class LoaderFragment extends Fragment {

    public static LoaderFragment newInstance() {
        return new LoaderFragment();
    }

    public LoaderFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loader, container, false);
        ((ApplicationActivity) getActivity()).setNavigationVisibility(false);
        return view;
    }
}
