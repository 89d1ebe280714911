package com.prirator.Recognition;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plain-Java stand-in for the dlib face detector and face descriptor network, which can't be had
 * here (the dlib model files in res/raw are placeholders). A descriptor is the frame's centred
 * square scaled down to a GRID x GRID grey square and normalised to zero mean and unit variance,
 * so brightness and contrast drop out; two descriptors belong to one face when their RMS distance
 * is below MATCH_DISTANCE. detect finds at most one face: the centred square must have contrast
 * and an eye band darker than the cheek band below it.
 */
public class FaceRec {

    private static final String TAG = "FaceRec";

    private static final int GRID = 16;

    /**
     * RMS distance of two unit-variance descriptors is sqrt(2 * (1 - correlation)), so 0.5 asks for
     * a correlation above 0.875.
     */
    private static final double MATCH_DISTANCE = 0.5;

    /**
     * Smallest standard deviation of the grey square, in grey levels, that can hold a face.
     */
    private static final double MIN_CONTRAST = 8.0;

    /**
     * How much darker, in standard deviations, the eye band must be than the cheek band.
     */
    private static final double EYE_BAND_MARGIN = 0.2;

    private volatile List<float[]> mDescriptors = new ArrayList<>();

    /**
     * @param path where dlib's model files would be read from; the stand-in needs none, and takes
     *             its image folder and model file from Constants.
     */
    public FaceRec(String path) {
        Log.i(TAG, "Created for " + path);
    }

    /**
     * Computes a descriptor for each image in Constants' image folder and writes them all to
     * Constants' model path (TFmodel.json). Images without contrast give no descriptor.
     */
    public void train() {
        List<float[]> descriptors = new ArrayList<>();
        File[] files = new File(Constants.getInstance().getDLibImageDirectoryPath()).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (!file.isFile()) continue;
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                float[] descriptor = bitmap == null ? null : descriptor(bitmap);
                if (descriptor != null) descriptors.add(descriptor);
            }
        }
        try (Writer writer = new FileWriter(Constants.getInstance().getDLibModelPath())) {
            new Gson().toJson(descriptors.toArray(new float[0][]), writer);
        } catch (IOException e) {
            Log.e(TAG, "Train: " + e.getMessage());
        }
        Log.i(TAG, "Trained on " + descriptors.size() + " images");
    }

    /**
     * Reads the descriptors that train wrote; a missing or unreadable model leaves none.
     */
    public void initFaceDescriptors() {
        List<float[]> descriptors = new ArrayList<>();
        try (Reader reader = new FileReader(Constants.getInstance().getDLibModelPath())) {
            float[][] stored = new Gson().fromJson(reader, float[][].class);
            if (stored != null) descriptors.addAll(Arrays.asList(stored));
        } catch (IOException e) {
            Log.e(TAG, "Init: " + e.getMessage());
        }
        mDescriptors = descriptors;
        Log.i(TAG, "Loaded " + descriptors.size() + " descriptors");
    }

    /**
     * @return how many stored descriptors lie within MATCH_DISTANCE of the bitmap's descriptor
     */
    public int recognize(Bitmap bitmap) {
        float[] descriptor = descriptor(bitmap);
        if (descriptor == null) return 0;
        int matches = 0;
        for (float[] stored : mDescriptors) {
            if (distance(stored, descriptor) < MATCH_DISTANCE) matches++;
        }
        return matches;
    }

    /**
     * @return the number of faces found: 1 when the centred square has contrast and an eye band
     * darker than the cheek band, else 0
     */
    public int detect(Bitmap bitmap) {
        float[] descriptor = descriptor(bitmap);
        if (descriptor == null) return 0;
        // Rows 5-7 of the grid hold the eyes of a face that fills the centred square, rows 8-10
        // the cheeks and nose; the outer columns hold background and ears.
        double eyes = 0, cheeks = 0;
        for (int x = 4; x < 12; x++) {
            for (int y = 5; y < 8; y++) eyes += descriptor[y * GRID + x];
            for (int y = 8; y < 11; y++) cheeks += descriptor[y * GRID + x];
        }
        return (cheeks - eyes) / 24 > EYE_BAND_MARGIN ? 1 : 0;
    }

    /**
     * The centred square of the bitmap averaged down to GRID x GRID grey cells, normalised to zero
     * mean and unit variance; null for no bitmap or a frame without contrast.
     */
    private static float[] descriptor(Bitmap bitmap) {
        if (bitmap == null) return null;
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        if (side < GRID) return null;
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;
        double[] sums = new double[GRID * GRID];
        int[] counts = new int[GRID * GRID];
        int[] row = new int[side];
        for (int y = 0; y < side; y++) {
            bitmap.getPixels(row, 0, side, left, top + y, side, 1);
            int cellRow = y * GRID / side * GRID;
            for (int x = 0; x < side; x++) {
                int pixel = row[x];
                int cell = cellRow + x * GRID / side;
                sums[cell] += 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel);
                counts[cell]++;
            }
        }
        double mean = 0;
        for (int i = 0; i < sums.length; i++) {
            sums[i] /= counts[i];
            mean += sums[i];
        }
        mean /= sums.length;
        double variance = 0;
        for (double value : sums) variance += (value - mean) * (value - mean);
        double deviation = Math.sqrt(variance / sums.length);
        if (deviation < MIN_CONTRAST) return null;
        float[] descriptor = new float[sums.length];
        for (int i = 0; i < sums.length; i++) descriptor[i] = (float) ((sums[i] - mean) / deviation);
        return descriptor;
    }

    private static double distance(float[] a, float[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) sum += (a[i] - b[i]) * (a[i] - b[i]);
        return Math.sqrt(sum / a.length);
    }
}
