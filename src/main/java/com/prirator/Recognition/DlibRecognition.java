/*
 * Prepares the on-device face model files and wraps a FaceRec instance that runs recognition and
 * detection on bitmaps. Construction registers the context with Constants, and createDlibFiles
 * then makes the folders and copies each missing model from raw resources into them. init,
 * initService or loadFaceModel must run before recognition, recognitionCount or detection, because
 * those three call mFaceRec directly.
 */
package com.prirator.Recognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.prirator.R;

import java.io.File;

public class DlibRecognition {

    private Context mContext = null;
    private FaceRec mFaceRec;

    public DlibRecognition(Context context) {
        mContext = context;
        Constants.getInstance().setContext(mContext);
    }

    /**
     * Succeeds only when TFmodel.json is already present, and that file is not among those
     * createDlibFiles copies. An existing FaceRec is reused and its descriptors are reloaded.
     */
    public boolean loadFaceModel() {
        if (new File(Constants.getInstance().getDLibModelPath()).exists()) {
            if (mFaceRec == null) {
                mFaceRec = new FaceRec(Constants.getInstance().getDLibDirectoryPath());
            }
            mFaceRec.initFaceDescriptors();
            return true;
        }
        return false;
    }

    /**
     * Unlike loadFaceModel, this always builds a new FaceRec once the directory exists, even if
     * TFmodel.json is missing. It returns true only when that file exists and the descriptors were
     * loaded.
     */
    public boolean initService() {
        createDlibFiles();
        Log.e("Init", "Start");
        if (new File(Constants.getInstance().getDLibDirectoryPath()).exists()) {
            Log.e("FaceRec", "Start");
            mFaceRec = new FaceRec(Constants.getInstance().getDLibDirectoryPath());
            if (new File(Constants.getInstance().getDLibModelPath()).exists()) {
                if (mFaceRec != null) {
                    Log.e("FaceRecFace", "Start");
                    mFaceRec.initFaceDescriptors();
                    return true;
                }
            }
        }
        return false;
    }

    public FaceRec getFaceRec() {
        return mFaceRec;
    }

    /**
     * Creates FaceRec without loading descriptors and always returns true.
     */
    public boolean init() {
        createDlibFiles();
        mFaceRec = new FaceRec(Constants.getInstance().getDLibDirectoryPath());
        return true;
    }

    /**
     * Files already on disk are not overwritten, so repeat calls cost little. The main folder is
     * created before the image subfolder because mkdir does not create parent folders.
     */
    public void createDlibFiles() {

        File f = new File(Constants.getInstance().getDLibDirectoryPath());
        if (!f.exists()) {
            f.mkdir();
        }

        f = new File(Constants.getInstance().getDLibImageDirectoryPath());
        if (!f.exists()) {
            f.mkdir();
        }

        File fileModel = new File(Constants.getInstance().getFaceShapeModelPath());
        if (!fileModel.exists()) {
            FileUtils.copyFileFromRawToOthers(mContext, R.raw.shape_predictor_5_face_landmarks, Constants.getInstance().getFaceShapeModelPath());
        }

        fileModel = new File(Constants.getInstance().getFaceDescriptorModelPath());
        if (!fileModel.exists()) {
            FileUtils.copyFileFromRawToOthers(mContext, R.raw.dlib_face_recognition_resnet_model_v1, Constants.getInstance().getFaceDescriptorModelPath());
        }

        fileModel = new File(Constants.getInstance().getHaarEyeModelPath());
        if (!fileModel.exists()) {
            FileUtils.copyFileFromRawToOthers(mContext, R.raw.haarcascade_eye, Constants.getInstance().getHaarEyeModelPath());
        }

    }

    public boolean recognition(Bitmap bitmap) {
        if (bitmap == null) return false;
        Log.e("SIZE FRAME", bitmap.getHeight() + " _ " + bitmap.getWidth());
        int num = mFaceRec.recognize(bitmap);
        Log.e("Recognition_result", num + ";");
        // Any positive count counts as a match.
        return num >= 1;
    }

    /**
     * -1 signals a null bitmap, which keeps it apart from a real count of 0.
     */
    public int recognitionCount(Bitmap bitmap) {
        if (bitmap == null) return -1;
        int num = mFaceRec.recognize(bitmap);
        Log.e("Recognition_result", num + ";");
        return num;
    }

    public boolean detection(Bitmap bitmap) {
        int num = mFaceRec.detect(bitmap);
        // Net effect: true for a count of exactly 1 or any negative value, false for 0 or for two
        // or more faces.
        if (num == 0) return false;
        return num <= 1;
    }
}
