/*
 * Runs a second authentication step that accepts either a typed PIN or a recognised face, then
 * closes itself and reports the outcome to the host activity's listener. The "packageName"
 * argument chooses which stored PIN is expected and which success code is sent: 3 for
 * "SetPassBtn", 2 for "RegFaceBtn", 1 otherwise, while Cancel sends -1. Keypad presses build
 * currentPin on the UI thread and compare it with createdPin after each digit. When camera
 * permission is granted and a front camera exists, a Timer thread polls the camera helper's latest
 * bitmap every 20 ms and runs recognition on it. The camera and timer are released either on the
 * first successful recognition or in onDestroy.
 */
package com.prirator.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Handler;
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

import com.prirator.Activities.ApplicationActivity;
import com.prirator.AppLock.AppItemList;
import com.prirator.Camera.CameraHelper;
import com.prirator.R;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class DoubleAuthenticationFragment extends Fragment {
    private ApplicationActivity applicationActivity;
    /**
     * Taken from the activity's field in onCreateView rather than from onAttach, so it is set only
     * once the view has been created.
     */
    private DoubleAuthenticationListener listener;
    /**
     * Serves both as the locked app's name and as a mode flag: an empty string, "SetPassBtn" and
     * "RegFaceBtn" are special values, and any other value is treated as an app name.
     */
    private String packageName;

    private ConstraintLayout btn0;
    private ConstraintLayout btn1;
    private ConstraintLayout btn2;
    private ConstraintLayout btn3;
    private ConstraintLayout btn4;
    private ConstraintLayout btn5;
    private ConstraintLayout btn6;
    private ConstraintLayout btn7;
    private ConstraintLayout btn8;
    private ConstraintLayout btn9;
    private ConstraintLayout button_clr;
    private TextView errorsLabel;
    private TextView text;

    private ImageView lockAnim;
    /**
     * Digits typed so far. numberButtonLogic keeps it at no more than 16 characters, and the clear
     * button shortens it by one.
     */
    private String currentPin="";
    /**
     * The PIN to match. String.equals(null) is false, so if this is null no typed PIN can match
     * it.
     */
    private String createdPin="";

    private Button cancel_btn;

    private EditText password_view;

    /**
     * Stays null when permission is missing, no front camera is found, or CameraAccessException is
     * thrown before construction. The timer setup and onDestroy both test for null.
     */
    CameraHelper myCameras=null;
    CameraManager mCameraManager=null;
    /**
     * Created at most once per view, in onCreateView. It is cancelled and reset to null either by
     * a successful recognition or by onDestroy.
     */
    Timer mTimer = null;

    public DoubleAuthenticationFragment() {
        // Required empty public constructor
    }

    public interface DoubleAuthenticationListener {
        void onAuthenticationResult(int value);
    }

    /**
     * Returns a fragment with no arguments. onCreateView calls getArguments() without a null
     * check, so the caller must set a bundle containing "packageName" before the fragment is
     * shown.
     */
    public DoubleAuthenticationFragment newInstance() {
        return new DoubleAuthenticationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_double_authentication, container, false);

        // The cast requires the host to be an ApplicationActivity. Navigation is hidden for as
        // long as this screen is built.
        applicationActivity = (ApplicationActivity) getActivity();
        applicationActivity.setNavigationVisibility(false);
        btn0 = view.findViewById(R.id.button0);
        btn1 = view.findViewById(R.id.button1);
        btn2 = view.findViewById(R.id.button2);
        btn3 = view.findViewById(R.id.button3);
        btn4 = view.findViewById(R.id.button4);
        btn5 = view.findViewById(R.id.button5);
        btn6 = view.findViewById(R.id.button6);
        btn7 = view.findViewById(R.id.button7);
        btn8 = view.findViewById(R.id.button8);
        btn9 = view.findViewById(R.id.button9);
        button_clr = view.findViewById(R.id.clr_btn);
        errorsLabel = view.findViewById(R.id.errors_label);
        text = view.findViewById(R.id.textView2);
        password_view = view.findViewById(R.id.password_view);
        // Being non-focusable stops the field from taking input directly, so digits arrive only
        // through the keypad handlers below.
        password_view.setFocusable(false);

        cancel_btn = view.findViewById(R.id.cancel_btn);

        lockAnim = view.findViewById(R.id.lockanim3);

        listener = applicationActivity.doubleAuthenticationListener;
        packageName = getArguments().getString("packageName");
        if (packageName!=null) Log.e("PckName",packageName);
        // An empty name, "SetPassBtn" and "RegFaceBtn" all read the activity's own password. Any
        // other name, including null, falls through to the per-app PIN from AppItemList.
        if (packageName!=null && packageName.equals("")) {
            createdPin = applicationActivity.readPassword();
            Log.e("PIN","1");
        } else if (packageName!=null && packageName.equals("SetPassBtn")) {
            createdPin = applicationActivity.readPassword();
        } else if (packageName!=null && packageName.equals("RegFaceBtn")) {
            createdPin = applicationActivity.readPassword();
        } else {
            createdPin = AppItemList.getInstance().getPass(packageName);
            Log.e("PIN","2");
        }

        // The fragment is popped first and -1 is reported afterwards. The camera and timer are not
        // stopped here; that is left to onDestroy.
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applicationActivity.backToLastFragment();
                listener.onAuthenticationResult(-1);
            }
        });

        // Every digit button repeats this pattern: bounce the pressed view, then append its digit
        // through numberButtonLogic.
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
        // Removes only the last digit. On an empty PIN it just clears the error text.
        button_clr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                errorsLabel.setText("");
                if (currentPin.length()!=0){
                    currentPin=currentPin.substring(0,currentPin.length()-1);
                    password_view.setText(currentPin);
                }
            }
        });

        //Animation
        Animation rotation = AnimationUtils.loadAnimation(applicationActivity, R.anim.rotate);
        lockAnim.startAnimation(rotation);

        //Camera
        if (applicationActivity.checkCameraPermission()) {
            mCameraManager = (CameraManager) applicationActivity.getSystemService(Context.CAMERA_SERVICE);
            String cameraId="";
            try {
                // Each id of the camera list is checked. If several cameras face the front, the
                // last one found wins.
                for (String id : Objects.requireNonNull(mCameraManager).getCameraIdList()) {
                    CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                        cameraId = id;
                    }
                }

                // Here and in the permission branch only the keypad is shown, with no recognition.
                if (cameraId.equals("")){
                    Toast.makeText(applicationActivity, getString(R.string.no_frontal_camera), Toast.LENGTH_SHORT).show();
                    return view;
                }

                // Reached only when a front camera was found, so myCameras is non-null from here
                // on unless the constructor throws.
                myCameras = new CameraHelper(mCameraManager, cameraId, applicationActivity);

                myCameras.viewFormatSize(ImageFormat.JPEG);
            } catch (CameraAccessException e) {
                Log.e("MainError", e.getMessage());
                e.printStackTrace();
            }


            if (myCameras!=null)
            {
                Log.i("PasswordLockFragment", "startCAMERA");
                // The open check avoids opening the same device twice.
                if (!myCameras.isOpen())
                    myCameras.openCamera();
            }

            // The mTimer null check stops a second timer being started while one already exists
            // for this fragment.
            if (mTimer == null && myCameras != null) {
                mTimer = new Timer();
                TimerTask mTt = new TimerTask() {
                    // Runs on the Timer's background thread, not the UI thread. It reads whatever
                    // bitmap the camera helper last stored and does nothing but log when none is
                    // ready yet.
                    public void run() {
                        if (myCameras.mBitmapImage != null) {

                            //DEBUG
                            long start = System.currentTimeMillis();

                            // Recognition runs on this background thread. The measured time and
                            // the result count are both written to the activity's log.
                            int res = applicationActivity.mDlib.recognitionCount(myCameras.mBitmapImage);

                            //DEBUG
                            long difference = System.currentTimeMillis() - start;
                            applicationActivity.logsWriter.writeLog("DoubleAuthenticationFragment | RecognitionTime: "+difference);
                            applicationActivity.logsWriter.writeLog("DoubleAuthenticationFragment | RecognitionResult: "+res);

                            // A count of one or more counts as a match. For example, res=1 stops
                            // the camera, cancels the timer from inside its own task so that this
                            // run is the last, and then posts the UI work.
                            if (res>=1) {
                                Log.i("SERVICE", "RECOG DONE");
                                if (myCameras.isOpen())
                                    myCameras.closeCamera();
                                if (mTimer != null) {
                                    mTimer.cancel();
                                    mTimer = null;
                                }
                                applicationActivity.logsWriter.writeLog("DoubleAuthenticationFragment | FinishRecognition");
                                // Popping the fragment and calling the listener touch the UI, so
                                // they are posted to the main thread instead of being run on the
                                // Timer thread.
                                applicationActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        applicationActivity.backToLastFragment();
                                        if (packageName!=null && packageName.equals("SetPassBtn"))
                                            listener.onAuthenticationResult(3);
                                        else if (packageName!=null && packageName.equals("RegFaceBtn"))
                                            listener.onAuthenticationResult(2);
                                        else
                                            listener.onAuthenticationResult(1);
                                    }
                                });
                            } else {
                                Log.i("SERVICE", "RECOG FAILED");
                            }
                        } else {
                            Log.i("SERVICE", "Bitmap is null");
                        }
                    }
                };

                // Zero delay means the first check runs at once. At a fixed rate, if recognition
                // takes longer than 20 ms, the missed runs execute back to back to catch up.
                mTimer.scheduleAtFixedRate(mTt, 0, 20);
                applicationActivity.logsWriter.writeLog("DoubleAuthenticationFragment | StartRecognition");
            }
        } else {
            Toast.makeText(applicationActivity, getString(R.string.camera_permission), Toast.LENGTH_SHORT).show();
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
    public void onDestroy() {
        super.onDestroy();
        // Covers exits through Cancel or a PIN match, where the camera and timer are still
        // running. After a face match both are already released and the null/open checks skip
        // them.
        applicationActivity.logsWriter.writeLog("DoubleAuthenticationFragment | FinishRecognition");
        if (myCameras != null && myCameras.isOpen())
            myCameras.closeCamera();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
    /**
     * Appends one digit and checks for a match. If 16 digits are already held, a further press
     * discards the whole PIN and that digit and shows an error, so a PIN longer than 16 digits can
     * never match. For example, with createdPin "4821", pressing 4, 8, 2, 1 makes currentPin
     * "4821", which matches on the fourth press.
     */
    private void numberButtonLogic(String number) {
        if (currentPin.length()==16) {
            errorsLabel.setText(getString(R.string.error_pass));
            password_view.setText("");
            currentPin = "";
        } else {
            currentPin += number;
            password_view.setText(currentPin);
            errorsLabel.setText("");
        }

        // The comparison runs after every press with no confirm step, so the PIN is accepted as
        // soon as the exact digits have been entered.
        if (currentPin.equals(createdPin)){
            // The Handler is bound to the UI thread that called the click handler, so after 100 ms
            // the pop and the listener call run there. This uses the same 3/2/1 code mapping as
            // the face path.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                applicationActivity.backToLastFragment();
                if (packageName!=null && packageName.equals("SetPassBtn"))
                    listener.onAuthenticationResult(3);
                else if (packageName!=null && packageName.equals("RegFaceBtn"))
                    listener.onAuthenticationResult(2);
                else
                    listener.onAuthenticationResult(1);
                }
            }, 100);
        }
    }

}
