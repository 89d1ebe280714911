/*
 * Collects twenty face frames from the front camera, then trains and stores a face model from
 * them. When the preview surface becomes available, the front camera is opened into the
 * TextureView and a sampling task is prepared. Pressing take schedules that task every 500 ms on a
 * Timer thread; each frame the face detector accepts is kept, and the progress is posted to the
 * main thread. At twenty frames the camera closes, the timer stops, and the Train task hands the
 * frames to DataService, trains and reloads the model off the main thread, then leaves the screen.
 * onPause and onResume close and reopen the camera and resume sampling if it had started.
 */
package com.prirator.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirator.Activities.ApplicationActivity;
import com.prirator.Camera.CameraHelper;
import com.prirator.R;
import com.prirator.ViewHolder.DataService;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class TakePhotosFragment extends Fragment  {
    private ApplicationActivity applicationActivity;
    private TextView accent_text;
    private TextView currentIndexText;
    private Button take = null;
    private ArrayList<String> facesText = null;
    /**
     * Holds the accepted frames, capped at 20. The timer thread fills the list, and Train's
     * background thread reads it after the timer is cancelled.
     */
    private ArrayList<Bitmap> listImages = new ArrayList<>();
    private CameraHelper myCameras = null;
    private CameraManager mCameraManager = null;
    private TextureView mImageView = null;
    /**
     * The timer and t are both created in onSurfaceTextureAvailable. The take button schedules t,
     * and onResume wraps it in a new task.
     */
    private Timer timer;
    private TimerTask t;
    private Train train;
    /**
     * This is the progress ring image, stepped from sector01 through sector21 by setProgress.
     */
    private ImageView progress;
    private ImageView circle;
    public TakePhotosFragment(){};
    public static TakePhotosFragment newInstance() {
        TakePhotosFragment fragment = new TakePhotosFragment();
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        View v;
        // The layout is the first one whose bound the screen height in pixels does not exceed. For
        // example, 1500 px is past 1440, so it gets the 1920 layout. Anything over 1920 gets the
        // default layout.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;
        if (screenHeight <= 1280) {
            v = inflater.inflate(R.layout.fragment_take_photos_1280, container, false);
        } else if (screenHeight <= 1440) {
            v = inflater.inflate(R.layout.fragment_take_photos_1440, container, false);
        } else if (screenHeight <= 1920) {
            v = inflater.inflate(R.layout.fragment_take_photos_1920, container, false);
        } else {
            v = inflater.inflate(R.layout.fragment_take_photos, container, false);
        }
        applicationActivity = (ApplicationActivity) getActivity();
        applicationActivity.setNavigationVisibility(false);
        facesText = new ArrayList<>();
        fillFacesArrays();
        // Set on every view creation; only Train.onPostExecute sets it back to false.
        applicationActivity.isFaceTraining = true;
        take = v.findViewById(R.id.take_btn);
        mImageView = v.findViewById(R.id.textureView);
        accent_text = v.findViewById(R.id.accent_text);
        currentIndexText = v.findViewById(R.id.current_step);
        // The hint is coloured over fixed character ranges for each language, end exclusive:
        // English 24 to 44 and Russian 30 to 59. Any other language gets a zero-length span at 1,
        // which colours nothing. The ranges must lie inside the translated string, or setSpan
        // throws.
        Spannable wordToSpan = new SpannableString(getString(R.string.takephotos_hint3));
        if(applicationActivity.readLanguage().equals("en"))
        {
            wordToSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.error_red)), 24, 44, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else if(applicationActivity.readLanguage().equals("ru"))
        {
            wordToSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.error_red)), 30, 59, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else{
            wordToSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.error_red)), 1, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        accent_text.setText( wordToSpan, TextView.BufferType.SPANNABLE );
        progress = v.findViewById(R.id.progress);
        progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector01));
        mImageView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                mCameraManager = (CameraManager)applicationActivity.getSystemService(Context.CAMERA_SERVICE);
                try {
                    // Each id of the camera list is checked, and the last front-facing match
                    // wins. With no front camera, a toast is shown and the previous fragment is
                    // restored.
                    String camId = "1";
                    CameraCharacteristics characteristics;
                    boolean isCamAvailable = false;
                    for (String id : Objects.requireNonNull(mCameraManager).getCameraIdList()) {
                        characteristics = mCameraManager.getCameraCharacteristics(id);
                        if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                            camId = id;
                            isCamAvailable = true;
                        }
                    }
                    if (!isCamAvailable) {
                        Toast.makeText(applicationActivity, getString(R.string.no_frontal_camera), Toast.LENGTH_SHORT).show();
                        applicationActivity.backToLastFragment();
                        return;
                    }
                    myCameras = new CameraHelper(mCameraManager, camId, applicationActivity);
                    // Setting preview size
                    float ratioHeight = 640 / (float)mImageView.getHeight();
                    float ratioWidth = 480 / (float)mImageView.getWidth();
                    Log.i("Scale", String.valueOf(ratioWidth) + "  " + String.valueOf(ratioHeight));
                    Matrix transform = new Matrix();
                    // Scaling y by ratioHeight/ratioWidth, which equals (640·width)/(480·height),
                    // makes the shown image 4/3 as tall as it is wide, anchored at the top left.
                    // For example, a 1080×1920 view gives 0.3333/0.4444 = 0.75, so the preview
                    // fills the top 1440 px.
                    transform.setScale(1f, ratioHeight/ratioWidth, 0, 0);
                    mImageView.setTransform(transform);
                    myCameras.setTextureView(mImageView);
                    myCameras.openCameraPreview();
                } catch (CameraAccessException e) {
                    Log.e("TakePictureError", e.getMessage());
                    e.printStackTrace();
                }
                // Once scheduled, t runs on the Timer's own thread. A tick does nothing if dlib is
                // not loaded yet or if no face is detected in the captured frame; it simply waits
                // for the next tick.
                t = new TimerTask() {
                    @Override
                    public void run() {
                        if(applicationActivity.isDlibLoaded) {
                            Bitmap face = myCameras.captureImagePreview();
                            if (applicationActivity.mDlib.detection(face)) {
                                // The list never grows past 20. On the frame that reaches 20, the
                                // camera is closed, training is started on the main thread and the
                                // timer is cancelled, so no further frame is taken.
                                if (listImages.size() < 20)
                                    listImages.add(face);
                                if (listImages.size() == 20) {
                                    // Views may only be touched on the main thread, so the button
                                    // and progress updates are posted to the main looper.
                                    final Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            take.setClickable(false);
                                            take.setEnabled(false);
                                            // setProgress(20) shows the last sector and the count
                                            // 20 before training begins.
                                            setProgress(listImages.size());
                                            train = new Train();
                                            train.execute();
                                        }
                                    });
                                    // These calls run on the timer thread right after posting, so
                                    // they may run before the posted Runnable does. Cancelling
                                    // from inside the task lets this run finish and stops every
                                    // later one.
                                    myCameras.closeCamera();
                                    timer.cancel();
                                } else {
                                    final Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            take.setClickable(false);
                                            take.setEnabled(false);
                                            // Each accepted frame moves the ring on by one sector.
                                            // For example, the fifth frame shows sector06 and the
                                            // text 5.
                                            setProgress(listImages.size());
                                        }
                                    });
                                }
                            }
                        }
                    }
                };
                // The timer is created but not started; scheduling waits for the take button.
                timer = new Timer();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                Log.i("onSurface", "Updated");
            }
        });

        take.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This runs t at once and then every 500 ms, and it relies on timer and t from
                // onSurfaceTextureAvailable. A TimerTask can be scheduled only once, so the button
                // is disabled right away. onResume also reads the disabled state as a sign that
                // sampling had started.
                timer.scheduleAtFixedRate(t, 0, 500);
                take.setClickable(false);
                take.setEnabled(false);
            }
        });
        return v;
    }
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
    }
    @Override
    public void onDetach(){
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // The timer is stopped before the camera is closed, so no later tick captures from it. The
        // null checks cover a surface that never became available.
        if (timer!=null) timer.cancel();
        if (myCameras != null && myCameras.isOpen())
            myCameras.closeCamera();
        super.onDestroy();
    }

    /**
     * Runs training on a background thread; onPreExecute, which loads the loader screen, and
     * onPostExecute both run on the main thread.
     */
    class Train extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("TakePhotoTrain", "Start");
            applicationActivity.loadLoaderFragment();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Every accepted frame, normally 20, is handed to DataService first. Then
            // actualizeModel, saveToStorage under "User" and train run in that order.
            for(int i=0;i<listImages.size();i++)
            {
                DataService.getInstance().addImagesToList(listImages.get(i));
            }
            DataService.getInstance().actualizeModel();
            DataService.getInstance().saveToStorage("User");
            applicationActivity.mDlib.getFaceRec().train();
            // The update flag is stored as the text "true", and the result of loading the model is
            // kept in isTrainedFaceLoaded.
            applicationActivity.saveFaceModelUpdateState("true");
            applicationActivity.isTrainedFaceLoaded = applicationActivity.mDlib.loadFaceModel();
            applicationActivity.logsWriter.writeLog("TakePhotosFragment | Face registered");

            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            super.onPostExecute(res);
            Log.i("TakePhotoTrain", "End");
            Bundle bundle = new Bundle();
            // The analytics event carries the phone data text under the key full_text.
            bundle.putString("full_text", applicationActivity.readPhoneData());
            applicationActivity.mFirebaseAnalytics.logEvent("face_registration", bundle);
            applicationActivity.saveFirstLaunchFace("False");
            // onPostExecute already runs on the main thread, so runOnUiThread runs this at once.
            // Both branches call backToLastFragment twice. When accessibility is not enabled, the
            // accessibility tutorial is loaded after those two calls.
            applicationActivity.runOnUiThread(new Runnable() {
                public void run() {
                    applicationActivity.backToLastFragment();
                    if(!applicationActivity.isAccessibilityEnabled())
                    {
                        applicationActivity.backToLastFragment();
                        applicationActivity.loadAccessibilityTutorialFragment();
                    }
                    else
                        applicationActivity.backToLastFragment();
                }
            });
            // This is cleared only after the navigation above has run.
            applicationActivity.isFaceTraining = false;
        }
    }

    /**
     * Adds the ten strings face0 to face9, in order, to the list that onCreateView has just
     * created.
     */
    private void fillFacesArrays() {
        facesText.add(getResources().getString(R.string.face0));
        facesText.add(getResources().getString(R.string.face1));
        facesText.add(getResources().getString(R.string.face2));
        facesText.add(getResources().getString(R.string.face3));
        facesText.add(getResources().getString(R.string.face4));
        facesText.add(getResources().getString(R.string.face5));
        facesText.add(getResources().getString(R.string.face6));
        facesText.add(getResources().getString(R.string.face7));
        facesText.add(getResources().getString(R.string.face8));
        facesText.add(getResources().getString(R.string.face9));
    }

    /**
     * Maps a frame count to the next ring image, whose sector number is index plus one. For
     * example, 1 gives sector02 and 20 gives sector21. Any other index keeps the current image but
     * still writes the count text.
     */
    private void setProgress(int index) {
        switch (index)
        {
            case 1:
            {
                progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector02));
                break;
            }
            case 2:
            {
                progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector03));
                break;
            }
            case 3:
            {
                progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector04));
                break;
            }
            case 4:
            {
                progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector05));
                break;
            }
            case 5:
            {
                progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector06));
                break;
            }
            case 6:
            {
                progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector07));
                break;
            }
            case 7:
            {
                progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector08));
                break;
            }
            case 8:
            {
                progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector09));
                break;
            }
            case 9:
            {
                progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector10));
                break;
            }
            case 10:
            {
                progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector11));
                break;
            }
            case 11:
            {
                progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector12));
                break;
            }
            case 12:
            {
                progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector13));
                break;
            }
            case 13:
            {
                progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector14));
                break;
            }
            case 14:
            {
                progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector15));
                break;
            }
            case 15:
            {
                progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector16));
                break;
            }
            case 16:
            {
                progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector17));
                break;
            }
            case 17:
            {
                progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector18));
                break;
            }
            case 18:
            {
                progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector19));
                break;
            }
            case 19:
            {
                progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector20));
                break;
            }
            case 20:
            {
                progress.setImageBitmap(BitmapFactory.decodeResource(applicationActivity.getResources(), R.drawable.sector21));
                break;
            }
        }
        currentIndexText.setText(String.valueOf(index));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reopens the camera only when a helper exists and is closed. onPause cancelled the timer,
        // so a new one takes over; sampling that take had started restarts after a 500 ms delay,
        // and any scheduling error is only printed.
        if (myCameras != null && !myCameras.isOpen())
        {
            myCameras.openCameraPreview();
            if (timer!=null) {
                try {
                    // A cancelled Timer cannot take new tasks, so a fresh one replaces it.
                    timer = new Timer();
                    if (!take.isEnabled())
                        timer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                t.run();
                            }
                        }, 500, 500);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // The timer is cancelled and the camera closed only while the camera is open. A cancelled
        // timer cannot be reused, which is why onResume builds a new one.
        if (myCameras != null && myCameras.isOpen())
        {
            if (timer!=null) timer.cancel();
            myCameras.closeCamera();
        }
    }
}
