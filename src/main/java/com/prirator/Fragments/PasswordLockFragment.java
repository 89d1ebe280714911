/*
 * Lock screen that unlocks either by typing the stored PIN on an on-screen keypad or by
 * recognising a face from the front camera. onCreateView wires the digit and clear buttons to
 * numberButtonLogic, which builds currentPin and compares it with the activity's readPassword().
 * With camera permission and a front camera, a looper thread opens the camera through
 * CameraHelper. A Timer then passes the helper's latest bitmap to the activity's recognizer every
 * 20 ms. Both unlock paths clear the activity's isNeedLock flag and call backToLastFragment, and
 * onDestroy stops the camera, the timer and the looper thread.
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
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prirator.Activities.ApplicationActivity;
import com.prirator.Camera.CameraHelper;
import com.prirator.R;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class PasswordLockFragment extends Fragment {

    private EditText password_view;
    private ConstraintLayout btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, button_clr;
    private TextView text, errorsLabel;
    private ApplicationActivity applicationActivity;
    private ImageView lockAnim;
    /**
     * Digits typed so far, mirrored into password_view after each change. It never grows past the
     * stored password's length, because numberButtonLogic resets it once that length is reached.
     */
    private String currentPin = "";

    /**
     * Looper of the camera thread, kept so onDestroy can quit it and join that thread; it stays
     * null when no camera thread was started.
     */
    private Looper mLooper;
    CameraHelper myCameras = null;
    CameraManager mCameraManager = null;
    /**
     * Duration in milliseconds of the latest recognition call, written to the log.
     */
    private long time;
    /**
     * Polling timer for recognition; set back to null once cancelled, either after a successful
     * match or in onDestroy.
     */
    Timer mTimer = null;

    public static PasswordLockFragment newInstance()
    {
        return new PasswordLockFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_lock, container, false);

        applicationActivity = (ApplicationActivity)getActivity();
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
        // Not focusable, so the system keyboard cannot edit the field; only the keypad buttons
        // change its text.
        password_view.setFocusable(false);

        lockAnim = view.findViewById(R.id.lockanim3);
        applicationActivity.setNavigationVisibility(false);

        // Each digit button plays the bounce animation and passes its own digit to
        // numberButtonLogic; the ten listeners differ only in that digit.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("1");
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("2");
            }
        });

        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("3");
            }
        });

        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("4");
            }
        });

        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("5");
            }
        });

        btn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("6");
            }
        });

        btn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("7");
            }
        });

        btn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("8");
            }
        });

        btn9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("9");
            }
        });

        btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                numberButtonLogic("0");
            }
        });

        // Clear deletes only the last digit and always clears the error text; on an empty PIN only
        // the error text changes.
        button_clr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(applicationActivity, R.anim.bounce));
                errorsLabel.setText("");

                if (currentPin.length() !=0) {
                    currentPin = currentPin.substring(0, currentPin.length() - 1);
                    password_view.setText(currentPin);
                }
            }
        });

        // Camera and recognition start only with camera permission; without it a toast is shown
        // and the keypad alone unlocks.
        Animation myAnim = AnimationUtils.loadAnimation(applicationActivity, R.anim.rotate);
        lockAnim.startAnimation(myAnim);
        if(applicationActivity.checkCameraPermission()){
            String cameraId = "";
            mCameraManager = (CameraManager)applicationActivity.getSystemService(Context.CAMERA_SERVICE);
            try {
                // cameraId ends up as the last front-facing id and stays empty if there is none.
                for (String id : Objects.requireNonNull(mCameraManager).getCameraIdList()) {
                    CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);
                    switch (characteristics.get(CameraCharacteristics.LENS_FACING)) {
                        case CameraCharacteristics.LENS_FACING_FRONT:
                            cameraId = id;
                            break;
                        case CameraCharacteristics.LENS_FACING_BACK:
                            break;
                        case CameraCharacteristics.LENS_FACING_EXTERNAL:
                            break;
                    }
                }
                // Without a front camera there is nothing to recognise, so only the keypad is
                // shown and no thread or timer is started.
                if(cameraId.equals("")){
                    Toast.makeText(applicationActivity, getString(R.string.no_frontal_camera), Toast.LENGTH_SHORT).show();
                    return view;
                }

                // Reached only with a non-empty front camera id; the helper is then shared by the
                // camera thread and the timer task.
                myCameras = new CameraHelper(mCameraManager, cameraId, applicationActivity);
                myCameras.viewFormatSize(ImageFormat.JPEG);
            } catch (CameraAccessException e) {
                // On a camera access error the keypad remains the only way to unlock, since no
                // thread or timer has been started yet.
                Log.e("MainError", e.getMessage());
                e.printStackTrace();
                return view;
            }


            // The camera is opened from a dedicated thread with its own Looper; Looper.loop blocks
            // that thread until onDestroy calls quit on mLooper.
            Thread thread = new Thread(){
                public void run() {
                    Looper.prepare();
                    mLooper = Looper.myLooper();
                    if(!myCameras.isOpen()) {
                        myCameras.openCamera();
                    }
                    Looper.loop();
                }
            };
            thread.start();
            // A timer is created only when none exists for this instance, so there is never more
            // than one polling task per fragment.
            if (mTimer == null) {
                mTimer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The task runs on the Timer's own thread and reads whatever bitmap the
                        // helper last produced; while none exists it only logs and waits for the
                        // next tick.
                        if (myCameras.mBitmapImage != null) {
                            //Starting timer of recognition
                            long startTime = System.currentTimeMillis();
                            // The activity's mDlib recognizer returns a count for the bitmap; the
                            // elapsed milliseconds are stored in time and logged together with
                            // that count.
                            int recog = applicationActivity.mDlib.recognitionCount(myCameras.mBitmapImage);

                            //Writing to the log time of recognition
                            time = System.currentTimeMillis() - startTime;
                            applicationActivity.logsWriter.writeLog("PasswordLockFragment | RecognitionTime: " + time);
                            applicationActivity.logsWriter.writeLog("PasswordLockFragment | RecognitionResult: " + recog);
                            //End of the writing to the log

                            Log.i("RECOG_TIME", String.valueOf(time));
                            // A count of one or more is treated as a match: the camera is closed,
                            // the timer is cancelled so no further ticks run, and the activity
                            // returns to the previous fragment.
                            if (recog >= 1) {
                                Log.i("SERVICE", "RECOG DONE");

                                // Cleared here just as the PIN path in numberButtonLogic clears it
                                // before going back.
                                applicationActivity.isNeedLock = false;

                                if(myCameras.isOpen())
                                    myCameras.closeCamera();

                                if (mTimer != null) {
                                    mTimer.cancel();
                                    mTimer = null;
                                }

                                //Writing to the log finish of work with camera
                                applicationActivity.logsWriter.writeLog("PasswordLockFragment | FinishRecognition");
                                //End of the writing to the log

                                applicationActivity.backToLastFragment();

                            } else {
                                Log.i("SERVICE", "RECOG FAILED");
                            }
                        } else {
                            Log.i("SERVICE", "Bitmap is null");
                        }
                    }
                };

                // Starts at once and repeats every 20 ms; with fixed-rate scheduling, a
                // recognition that takes longer than 20 ms makes the following runs fire back to
                // back to catch up.
                mTimer.scheduleAtFixedRate(timerTask, 0, 20);

                //Writing to the log start of work with camera
                applicationActivity.logsWriter.writeLog("PasswordLockFragment | StartRecognition");
                //End of the writing to the log
            }
        }
        else Toast.makeText(applicationActivity, getString(R.string.camera_permission), Toast.LENGTH_SHORT).show();
        return view;
    }

    /**
     * Handles one digit press. If currentPin already has as many digits as the stored password,
     * the press clears it, shows the error text and drops the digit; otherwise the digit is
     * appended. With stored password 1234, typing 1, 2, 3, 5 fills the PIN without a match, and a
     * following press of 7 resets it to empty with the error shown.
     */
    private void numberButtonLogic(String number) {
        if (currentPin.length() == applicationActivity.readPassword().length()) {
                errorsLabel.setText(getString(R.string.error_pass));
                password_view.setText("");
                currentPin = "";
        } else {
            currentPin += number;
            password_view.setText(currentPin);
            errorsLabel.setText("");
        }

        // Checked after every press, so the PIN unlocks as soon as its last digit matches, with no
        // confirm button.
        if(currentPin.equals(applicationActivity.readPassword())) {
            // The Handler is created on the click's thread, so backToLastFragment runs on that
            // thread 100 ms later, after the last digit has already been set into the field.
            applicationActivity.isNeedLock = false;

            (new Handler()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        applicationActivity.backToLastFragment();
                    }
                }, 100);
        }
    }

    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void onDetach() {
        super.onDetach();
    }

    /**
     * Tears down in order: log line, camera close, timer cancel, then quitting the camera thread's
     * looper and waiting for that thread. Each step checks for null, so it also runs when
     * permission or a front camera was missing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(applicationActivity != null && applicationActivity.logsWriter != null)
            applicationActivity.logsWriter.writeLog("PasswordLockFragment | FinishRecognition");

        if(myCameras != null && myCameras.isOpen())
            myCameras.closeCamera();

        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if(mLooper != null) {
            mLooper.quit();
            try {
                // Blocks the calling thread until the camera thread's loop has returned after
                // quit.
                mLooper.getThread().join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
