/*
 * Shows the saved site accounts as one row per host and can cover them with a lock overlay. The
 * overlay opens either by face recognition on front camera frames or by typing the stored PIN on a
 * ten-digit keypad. Account data goes from the activity's stored copy into the AccountsList
 * singleton, is filtered into dataList for the adapter, and edits come back through
 * onItemSelected, which changes the singleton and saves it. A Timer thread and the UI thread share
 * myCameras, mTimer and the activity's lock flag. Both unlock paths close the camera, cancel the
 * timer and clear that flag.
 */
package com.prirator.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirator.Accounts.AccountItem;
import com.prirator.Accounts.AccountsList;
import com.prirator.Accounts.AccountsListAdapter;
import com.prirator.Activities.ApplicationActivity;
import com.prirator.Camera.CameraHelper;
import com.prirator.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementing the adapter's listener lets each row report removals and edits back through
 * onItemSelected.
 */
public class AccountsFragment extends Fragment implements AccountsListAdapter.AccountListItemAdapterListener {

    private ApplicationActivity applicationActivity;
    private RecyclerView recyclerView = null;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * The adapter is given this same list object, so rows added or removed here appear after
     * notifyDataSetChanged.
     */
    private List<AccountItem> dataList;

    private ConstraintLayout button_clr,empty_view,acc_lock_view;
    private ConstraintLayout btn0,btn1,btn2,btn3,btn4,btn5,btn6,btn7,btn8,btn9;
    private TextView text, errorsLabel;
    private ImageView lockAnim;
    private Button cancel_btn;
    private EditText password_view;

    /**
     * Stays null unless a front camera was found while locking. Every use outside the timer checks
     * for null, and the timer only starts when this is set.
     */
    CameraHelper myCameras = null;
    CameraManager mCameraManager = null;
    /**
     * Recognition timer. It is null when not running and set back to null by whichever path
     * cancels it.
     */
    Timer mTimer = null;

    /**
     * Digits typed so far, at most 16.
     */
    private String currentPin = "";
    /**
     * The stored password, loaded only when the lock is shown. It is compared with currentPin
     * after every digit.
     */
    private String createdPin = "";

    private AccountsListAdapter mAdapter;


    public AccountsFragment(){

    }

    public static AccountsFragment newInstance(){
        return new AccountsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_accounts, container, false);
        applicationActivity = ((ApplicationActivity)getActivity());
        applicationActivity.setNavigationVisibility(true);

        empty_view = rootView.findViewById(R.id.empty_view);
        btn0= rootView.findViewById(R.id.button0);
        btn1= rootView.findViewById(R.id.button1);
        btn2= rootView.findViewById(R.id.button2);
        btn3= rootView.findViewById(R.id.button3);
        btn4= rootView.findViewById(R.id.button4);
        btn5= rootView.findViewById(R.id.button5);
        btn6= rootView.findViewById(R.id.button6);
        btn7= rootView.findViewById(R.id.button7);
        btn8= rootView.findViewById(R.id.button8);
        btn9= rootView.findViewById(R.id.button9);
        button_clr = rootView.findViewById(R.id.clr_btn);

        errorsLabel = rootView.findViewById(R.id.errors_label);
        text = rootView.findViewById(R.id.textView2);
        password_view = rootView.findViewById(R.id.password_view);
        // Being non-focusable means the field cannot be typed into directly and only shows the
        // digits sent by the keypad.
        password_view.setFocusable(false);

        cancel_btn = rootView.findViewById(R.id.cancel_btn);

        lockAnim = rootView.findViewById(R.id.lockanim3);

        recyclerView = rootView.findViewById(R.id.accounts_list);
        acc_lock_view = rootView.findViewById(R.id.acc_lock_view);

        dataList = new ArrayList<>();
        mAdapter = new AccountsListAdapter(applicationActivity,dataList,this);

        mLayoutManager = new LinearLayoutManager(applicationActivity.getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // The stored accounts are copied into the shared AccountsList singleton, which
        // onItemSelected later edits and saves.
        AccountsList accList_to_read = applicationActivity.readAccounts();
        AccountsList.getInstance().setData(accList_to_read.getSiteName(),accList_to_read.getLoginText(),accList_to_read.getPassText(),
                        accList_to_read.getLoginID(),accList_to_read.getPassID(),accList_to_read.getBtnID(),accList_to_read.getAccState());

        // One list entry per host; an unparsable site name counts as already listed, while an
        // unparsable listed one matches no other site
        for(int i=0;i< AccountsList.getInstance().getSize();i++){
            boolean flag = true;
            for (int j = 0; j < dataList.size(); j++) {
                URL url_cur = null;
                try {
                    url_cur = new URL(AccountsList.getInstance().getSiteName(i));
                    URL url_dl = new URL(dataList.get(j).getSiteName());
                    if(url_dl.getHost().equals(url_cur.getHost())){
                        flag = false;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    if (url_cur == null)
                        flag = false;
                }
            }
            if(flag) {
                dataList.add(new AccountItem(
                        AccountsList.getInstance().getSiteName(i),
                        AccountsList.getInstance().getLoginText(i),
                        AccountsList.getInstance().getPassText(i),
                        AccountsList.getInstance().getAccState(i)
                ));
            }
            mAdapter.notifyDataSetChanged();
        }

        mAdapter.notifyDataSetChanged();

        // The list and the empty view are shown as alternatives.
        if(dataList.isEmpty()) {
            empty_view.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        }else{
            empty_view.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel uses the activity's normal back handling.
                applicationActivity.onBackPressed();
            }
        });

        // Each digit button plays the bounce animation and then passes its digit to
        // numberButtonLogic.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("1");
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("2");
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("3");
            }
        });
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("4");
            }
        });
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("5");
            }
        });
        btn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("6");
            }
        });
        btn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("7");
            }
        });
        btn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("8");
            }
        });
        btn9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("9");
            }
        });
        btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("0");
            }
        });
        button_clr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                errorsLabel.setText("");
                // Pressing clear on an empty PIN does nothing. Otherwise the last digit is dropped
                // and the field is redrawn.
                if (currentPin.length() != 0) {
                    currentPin = currentPin.substring(0, currentPin.length() - 1);
                    password_view.setText(currentPin);
                }
            }
        });

        // The lock needs three things at once: the activity asks for it, at least one row exists,
        // and a password is stored.
        if(applicationActivity.isAccFragmentNeedLock && !dataList.isEmpty() && !applicationActivity.readPassword().equals("")){
            mCameraManager = (CameraManager) applicationActivity.getSystemService(Context.CAMERA_SERVICE);
            // An empty id means no front camera was found, which is tested after the loop.
            String front_camera_id = "";
            try {
                // Each id of the camera list is checked. When several cameras face the front, the
                // last one wins.
                for (String id : Objects.requireNonNull(mCameraManager).getCameraIdList()) {
                    int facing = mCameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                    if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        front_camera_id = id;
                    }
                }
                if(front_camera_id.equals("")){
                    Toast.makeText(applicationActivity,getString(R.string.no_frontal_camera),Toast.LENGTH_SHORT).show();
                    // Without a front camera no helper is made; the lock is shown for the PIN.
                } else {
                    myCameras = new CameraHelper(mCameraManager, front_camera_id, applicationActivity);
                    myCameras.viewFormatSize(ImageFormat.JPEG);
                }
            } catch (CameraAccessException e) {
                Log.e("MainError", e.getMessage());
                e.printStackTrace();
            }
            // After a CameraAccessException or without a front camera, myCameras stays null and no
            // camera or recognition timer is started. The overlay is still shown and can be
            // unlocked with the PIN.
            if (myCameras != null) {
                Log.i("PasswordLockFragment", "startCAMERA");
                    // The camera is opened only if it is not already open, so it is never opened
                    // twice.
                    if (!myCameras.isOpen()) {
                        myCameras.openCamera();
                    }
            }

            // Loaded here so numberButtonLogic has a PIN to compare against while the overlay is
            // up.
            createdPin = applicationActivity.readPassword();
            // Navigation stays hidden while the overlay is shown. Both unlock paths make it
            // visible again.
            applicationActivity.setNavigationVisibility(false);
            acc_lock_view.setVisibility(View.VISIBLE);
            Animation mAnimation = AnimationUtils.loadAnimation(applicationActivity, R.anim.rotate);
            lockAnim.startAnimation(mAnimation);

            // TimerTask for Camera detection start

            if(mTimer == null && myCameras != null) {
                mTimer = new Timer();
                TimerTask mTimerTask = new TimerTask() {
                    public void run() {
                        // Runs on the Timer's own thread. A tick that finds no bitmap only writes
                        // a log line and waits for the next tick.
                        if(myCameras.mBitmapImage != null) {
                            long startTime = System.currentTimeMillis();
                            // The recognition time and result are written to the activity's log. A
                            // result of 1 or more counts as a match.
                            int result = applicationActivity.mDlib.recognitionCount(myCameras.mBitmapImage);
                            long difference = System.currentTimeMillis() - startTime;
                            applicationActivity.logsWriter.writeLog("AccountsFragment | RecognitionTime: "+difference);
                            applicationActivity.logsWriter.writeLog("AccountsFragment | RecognitionResult: "+result);

                            if (result >= 1) {
                                Log.i("SERVICE", "RECOG DONE");
                                applicationActivity.logsWriter.writeLog("AccountsFragment | FinishRecognition");
                                if (myCameras.isOpen()) {
                                    myCameras.closeCamera();
                                }
                                if (mTimer != null) {
                                    mTimer.cancel();
                                    mTimer = null;
                                }
                                // View changes and the flag reset are posted to the UI thread
                                // because this code runs on the Timer thread.
                                applicationActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        applicationActivity.setNavigationVisibility(true);
                                        acc_lock_view.setVisibility(View.INVISIBLE);
                                        applicationActivity.isAccFragmentNeedLock = false;
                                    }
                                });
                            } else {
                                Log.i("SERVICE", "RECOG FAILED");
                            }
                        }else{
                            Log.i("SERVICE", "Bitmap is null");
                        }
                    }
                };

                // The first run happens at once and then every 20 ms. Timer runs its tasks on one
                // thread, so a slow recognition makes the delayed runs fire one right after
                // another.
                mTimer.scheduleAtFixedRate(mTimerTask, 0, 20);
                applicationActivity.logsWriter.writeLog("AccountsFragment | StartRecognition");
            }
        }else{
            // Clearing the flag here stops the lock from showing the next time this view is
            // created.
            applicationActivity.isAccFragmentNeedLock = false;
        }

        // With no password stored, the list is hidden even when accounts exist. This overrides the
        // visibility chosen above.
        if(applicationActivity.readPassword().equals("")){
            recyclerView.setVisibility(View.INVISIBLE);
            empty_view.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * If 16 digits are already held, the new digit is dropped and the entry is cleared with an
     * error, so the next press starts again. Otherwise the digit is appended. For example, with a
     * stored PIN of 1234, the presses 1, 2, 3, 4 build up the entry and the fourth press matches
     * and unlocks.
     */
    private void numberButtonLogic(String numberToInput) {
        if (currentPin.length() == 16) {
            errorsLabel.setText(getString(R.string.error_pass));
            password_view.setText("");
            currentPin = "";
        } else {
            currentPin = currentPin + numberToInput;
            password_view.setText(currentPin);
            errorsLabel.setText("");
        }
        // The check runs after every press, so a PIN of any length unlocks as soon as the typed
        // digits equal it exactly.
        if (currentPin.equals(createdPin)) {
            if(myCameras != null && myCameras.isOpen()){
                myCameras.closeCamera();
            }
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            applicationActivity.logsWriter.writeLog("AccountsFragment | FinishRecognition");
            applicationActivity.setNavigationVisibility(true);
            acc_lock_view.setVisibility(View.INVISIBLE);
            applicationActivity.isAccFragmentNeedLock = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        applicationActivity.logsWriter.writeLog("AccountsFragment | FinishRecognition");
        if(myCameras != null && myCameras.isOpen() ){
            myCameras.closeCamera();
        }
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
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

    /**
     * Mode 1 removes the account and any other mode updates it. The account is found by site and
     * its stored login text. A state of "true" marks the single active account for a site.
     */
    @Override
    public void onItemSelected(int mode, String siteName, String storedLogin, String loginText, String passText, String acc_state,int position,int size) {

        // Indexes into AccountsList of every entry saved for this site. The loop below only logs
        // them.
        List<Integer> mList = AccountsList.getInstance().getSiteID(siteName);
        for(int i=0;i<mList.size();i++)
            Log.e("Curr_Acc_list",""+AccountsList.getInstance().getSiteName(mList.get(i))+"  "+AccountsList.getInstance().getLoginText(mList.get(i))+"  "+mList.get(i));


        int currID = -1;
        // If several entries share the login, the last one wins. If none matches, the method
        // returns before anything is changed or saved.
        for(int i=0;i<mList.size();i++){
            if(AccountsList.getInstance().getLoginText(mList.get(i)).equals(storedLogin)){
                currID = mList.get(i);
            }
        }
        if(currID != -1)
            Log.e("Curr_Acc",""+AccountsList.getInstance().getSiteName(currID)+"  "+AccountsList.getInstance().getLoginText(currID)+"  "+currID);
        else
            return;

        if(mode == 1){
            AccountsList.getInstance().removeItem(currID);
            // When the removed account was the active one, the first remaining entry for that site
            // becomes active, so the site keeps an active account while it has any.
            if(acc_state.equals("true")){
                List<Integer> mList_local = AccountsList.getInstance().getSiteID(siteName);
                if(!mList_local.isEmpty())
                    AccountsList.getInstance().setAccState("true",mList_local.get(0));
            }
        }else{
            AccountsList.getInstance().setLoginText(loginText,currID);
            AccountsList.getInstance().setPassText(passText,currID);
            AccountsList.getInstance().setAccState(acc_state,currID);
            // Marking this account active sets every other entry for the same site to "false".
            if(acc_state.equals("true")) {
                List<Integer> mList_local = AccountsList.getInstance().getSiteID(siteName);
                for(int i=0;i<mList_local.size();i++){
                    if(mList_local.get(i) != currID){
                        AccountsList.getInstance().setAccState("false",mList_local.get(i));
                    }
                }
            }
        }
        // The whole singleton is saved, and the "needs update" flag is set so other readers know
        // the accounts changed.
        applicationActivity.saveAccounts(AccountsList.getInstance());
        applicationActivity.saveAccountsNeedUpdate("true");

        // Only size 0 removes the row. position must be a valid index into dataList.
        if(size == 0) {
            dataList.remove(position);
        }
        // The list is refreshed even when no row was removed, so edited login or state text is
        // shown.
        mAdapter.notifyDataSetChanged();
    }
}
