/*
 * Wraps one Bitmap, held by reference, as the item type of the image lists.
 */
package com.prirator.ViewHolder;

import android.graphics.Bitmap;

public class ImageModel {
    private Bitmap imageBitmap;

    public ImageModel(Bitmap image) {
        imageBitmap = image;
    }

    // Getters declare
    public Bitmap getImgBitmap(){
        return imageBitmap;
    }
}
