/*
 * Singleton that builds absolute paths for the face-recognition model files, all under a
 * "dlib_recog" folder in the app's internal files directory. setContext must be called before any
 * path getter, because every path comes from mContext.getFilesDir(); DlibRecognition's constructor
 * makes this call.
 */
package com.prirator.Recognition;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class Constants {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final Constants ourInstance = new Constants();

    public static Constants getInstance() {
        return ourInstance;
    }

    /**
     * Replaced by each setContext call; every path uses the latest one.
     */
    private Context mContext;

    public void setContext(Context context) {
        mContext = context;
    }

    private Constants() {
    }

    public String getDLibDirectoryPath() {
        Log.e("Path", "Start");
        return mContext.getFilesDir().getAbsolutePath() + File.separator + "dlib_recog";
    }

    public String getDLibImageDirectoryPath() {
        return getDLibDirectoryPath() + File.separator + "images";
    }

    public String getDLibModelPath() {
        return getDLibDirectoryPath() + File.separator + "TFmodel.json";
    }

    public String getFaceShapeModelPath() {
        return getDLibDirectoryPath() + File.separator + "shape_predictor_5_face_landmarks.dat";
    }

    public String getFaceDescriptorModelPath() {
        return getDLibDirectoryPath() + File.separator + "dlib_face_recognition_resnet_model_v1.dat";
    }

    public String getHaarEyeModelPath() {
        return getDLibDirectoryPath() + File.separator + "haarcascade_eye.xml";
    }

}
