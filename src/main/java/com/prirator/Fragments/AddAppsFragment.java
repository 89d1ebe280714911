/*
 * Lists installed apps that are not yet locked so the user can pick ones to protect, with a search
 * box that filters the list as the user types. onCreateView copies eligible entries from the
 * activity's appList into dataList, which the adapter shares, so adding rows and calling
 * notifyDataSetChanged is what makes them appear. Switching a row on saves it in dataCurrent and
 * positionCurrent and opens the protect dialog. onDialogResult then reads those fields to lock the
 * app with a new or the default password, or to put the switch back. Switching a row off removes
 * the app from AppItemList and saves the change at once.
 */
package com.prirator.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirator.Activities.ApplicationActivity;
import com.prirator.AppLock.AppItemList;
import com.prirator.AppLock.AppLockAdapter;
import com.prirator.AppLock.AppLockItem;
import com.prirator.R;

import java.util.ArrayList;
import java.util.List;

public class AddAppsFragment extends Fragment implements AppLockAdapter.AppLockItemAdapterListener, ProtectAppsDialogFragment.ProtectAppsDialogListener {

    private RecyclerView recyclerView = null;
    private List<AppLockItem> dataList;
    private AppLockAdapter mAdapter;
    private ApplicationActivity applicationActivity;
    private EditText searchText;
    private AlertDialog alertDialog = null;
    LayoutInflater dialogInflater = null;
    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Each keystroke sends the whole current text of the search box to the adapter's filter,
        // not just the edited characters in s.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mAdapter.getFilter().filter(searchText.getText());
        }
    };
    /**
     * Row whose switch was last turned on, kept from onItemSelected until onDialogResult. Every
     * dialog branch dereferences it, so a result must follow an onItemSelected call with state
     * true.
     */
    private AppLockItem dataCurrent = null;
    /**
     * Index of that row in dataList, used by the use_default branch to drop the row once the app
     * is locked.
     */
    private int positionCurrent = 0;

    public static AddAppsFragment newInstance() {
        return new AddAppsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_apps, container, false);
        dialogInflater = inflater;
        applicationActivity = (ApplicationActivity) getActivity();
        // Hides the activity's navigation while apps are being picked; ApplicationFragment shows
        // it again when it builds its view.
        applicationActivity.setNavigationVisibility(false);

        recyclerView = view.findViewById(R.id.applications_list);
        dataList = new ArrayList<>();
        // The adapter is given dataList itself, so the rows added below and the removals in
        // onDialogResult change what it shows after the next notifyDataSetChanged.
        mAdapter = new AppLockAdapter(applicationActivity, dataList, this);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(applicationActivity.getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        searchText = view.findViewById(R.id.search_text);
        searchText.addTextChangedListener(filterTextWatcher);

        if (applicationActivity != null && applicationActivity.appList != null) {
            for (int i = 0; i < applicationActivity.appList.size(); i++) {
                // Apps whose package is already in AppItemList are not listed. The app named
                // "PriraTor" and any package containing "camera" (compared in lower case) are also
                // left out.
                if (!AppItemList.getInstance().getNameList().contains(applicationActivity.appList.get(i).getPackageName())) {
                    if (applicationActivity.appList.get(i).getName().equals("PriraTor") || applicationActivity.appList.get(i).getPackageName().toLowerCase().contains("camera")) {
                        continue;
                    }
                    dataList.add(new AppLockItem(applicationActivity.appList.get(i).getName(), applicationActivity.appList.get(i).getPackageName(), applicationActivity.appList.get(i).getImage(), false));
                }
                // A refresh is queued on the UI thread on each pass of the loop, whether or not
                // that app was added.
                Log.i("Size", String.valueOf(mAdapter.getItemCount()));
                applicationActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });

            }
        }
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
    public void onItemSelected(AppLockItem data, int position, Switch appSwitch) {
        Log.i("Adding Apps", data.getPackageName() + "  " + data.getState());
        // State true means the user just switched the row on. Locking waits for the dialog to
        // choose a password, so the row is only remembered here.
        if (data.getState()) {
            dataCurrent = data;
            positionCurrent = position;
            applicationActivity.loadProtectAppDialogFragment(this, "AddApp");
        } else {
            // Switching off unlocks at once. The app is dropped from AppItemList, the list is
            // saved, and the "true" flag marks that saved apps need updating.
            AppItemList.getInstance().removeItem(data.getPackageName());
            applicationActivity.saveAppsToLock(AppItemList.getInstance());
            applicationActivity.saveAppsNeedUpdate("true");
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDialogResult(String result) {
        Log.e("RES", result);
        // A new password is set on its own screen for this package, and that navigation is posted
        // to the main looper. The row stays in dataList.
        if (result.equals("create_new") ) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    applicationActivity.loadSetPasswordFragment(dataCurrent.getPackageName());
                }
            });
            Log.e("RES!!", dataCurrent.getPackageName());
            return;
        }
        if(result.equals("use_default")){
            // Locks only when a default password is stored. The app is saved with that password
            // and its row is removed, because locked apps are not listed here.
            if(!applicationActivity.readPassword().equals("")){
                AppItemList.getInstance().addItem(dataCurrent.getPackageName(), applicationActivity.readPassword());
                applicationActivity.saveAppsToLock(AppItemList.getInstance());
                applicationActivity.saveAppsNeedUpdate("true");
                dataList.remove(positionCurrent);
            }
            // Also runs when no default password exists; then nothing is saved and the row stays
            // in the list.
            mAdapter.notifyDataSetChanged();
            return;
        }
        if(result.equals("cancel")){
            // restore the switch to whether the app is actually locked
            if(AppItemList.getInstance().getNameList().contains(dataCurrent.getPackageName())) {
                dataCurrent.setState(true);
            }
            else
                dataCurrent.setState(false);
            mAdapter.notifyDataSetChanged();
            return;
        }
    }
}
