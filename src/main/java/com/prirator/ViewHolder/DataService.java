package com.prirator.ViewHolder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.prirator.Recognition.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds two image lists: the main one that adapters display, and a temporary one used to stage
 * images before they replace the main list.
 */
public class DataService {

    // Singleton
    private static final DataService ourInstance = new DataService();

    /**
     * The single instance is created when the class loads, so every caller shares the same lists.
     */
    public static DataService getInstance() {
        return ourInstance;
    }

    // Main list of images
    private ArrayList<ImageModel> list = new ArrayList<>();

    // Temporary list of images
    private ArrayList<ImageModel> listImages = new ArrayList<>();

    private DataService() { }

    /**
     *
     * @return true if list of images is empty
     */
    public boolean isEmpty(){
        return list.isEmpty();
    }

    /**
     * Add default photo on list of images
     * @param image Photo to add
     */
    public void addImagesDefault(Bitmap image) {
        list.add(new ImageModel(image));
    }

    /**
     * Add photo in temporary list of images
     * @param image Photo to add
     */
    public void addImagesToList(Bitmap image) {
        listImages.add(new ImageModel(image));
    }

    /**
     * Fill list with images loaded from storage
     */
    public void loadFromStorage(String path) {
        File dir = new File(Constants.getInstance().getDLibImageDirectoryPath());
        if (!dir.exists()) {
            dir.mkdir();
        }
        // Loading files from directory
        File[] files = dir.listFiles();
        // listFiles returns null when the directory can't be listed; actualizeModel still runs and
        // then empties the main list.
        if (files != null) {
            for (File file : files) {
                try {
                    // Only regular files become entries; subdirectories are skipped.
                    if (file.isFile()) {
                        Log.i("Files:", file.getAbsolutePath());
                        Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
                        if (image != null)
                            addImagesToList(image);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Transfering images in main image list
        actualizeModel();
    }

    /**
     * Change selected photo in list of images
     */
    public void changePhoto(int position, Bitmap image) {
        // Position must be within 0 to size-1, or ArrayList throws IndexOutOfBoundsException.
        list.set(position, new ImageModel(image));
    }

    /**
     * Replace main list with contents of temporary list
     */
    public void actualizeModel() {
        // The main list is always cleared, so an empty temporary list leaves it empty too.
        if (!listImages.isEmpty()) {
            // Transfer images from temporary image list
            list.clear();
            list.addAll(listImages);

            // Clear temporary list
            listImages.clear();
        }
        else {
            list.clear();
        }
    }

    /**
     * Saving added photos in storage
     */
    public void saveToStorage(String path) {
        // Files are named by list index, so entry 2 is written to user2.jpg and overwrites any
        // file of that name.
        for (int i = 0; i < list.size(); i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Quality 100 is the top of the JPEG quality range.
            list.get(i).getImgBitmap().compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            File savingPhoto = new File(Constants.getInstance().getDLibImageDirectoryPath() + "/user" + i + ".jpg");
            try {
                Log.d("TRY_SAVE", "TRIED");
                savingPhoto.createNewFile();
                try (FileOutputStream outputStream = new FileOutputStream(savingPhoto)) {
                    outputStream.write(bytes.toByteArray());
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delete all images in temporary list
     */
    public void clearTemporaryList() {
        listImages.clear();
    }

    /**
     * Getting all images
     * @return Model of images
     */
    public ArrayList<ImageModel> getImagesModel(){
        // This is the live list, not a copy, so an adapter built on it sees later changes made
        // here.
        return list;
    }
}
