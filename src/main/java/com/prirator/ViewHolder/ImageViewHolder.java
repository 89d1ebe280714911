/*
 * Holds one card's main_image view and fills it with the model's bitmap cropped to a centred
 * square. The crop keeps the shorter side whole and trims the longer one equally on both ends.
 * Nothing here catches errors, so a failing crop reaches the caller.
 */
package com.prirator.ViewHolder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirator.R;

public class ImageViewHolder extends RecyclerView.ViewHolder {
    //images
    private ImageView mainImage;

    public ImageViewHolder(View itemView) {
        super(itemView);

        //image init
        mainImage = itemView.findViewById(R.id.main_image);
    }

    public void updateUI(ImageModel model) {
        // Crop the image to a centered square
        Bitmap croppedBitmap;
        // A square image takes this branch with offset 0; a 300 by 500 image is cropped from row
        // 100.
        if (model.getImgBitmap().getHeight() >= model.getImgBitmap().getWidth()) {
            croppedBitmap = Bitmap.createBitmap(model.getImgBitmap(), 0, Math.abs(model.getImgBitmap().getHeight() - model.getImgBitmap().getWidth()) / 2, model.getImgBitmap().getWidth(), model.getImgBitmap().getWidth());
        } else {
            croppedBitmap = Bitmap.createBitmap(model.getImgBitmap(), Math.abs(model.getImgBitmap().getWidth() - model.getImgBitmap().getHeight()) / 2, 0, model.getImgBitmap().getHeight(), model.getImgBitmap().getHeight());
        }
        // Only the cropped copy is shown; the model's bitmap is left unchanged.
        mainImage.setImageBitmap(croppedBitmap);
    }
}
