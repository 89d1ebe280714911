/*
 * Shows a list of ImageModel bitmaps as RecyclerView cards inflated from card_image, each cropped
 * to a centred square. The adapter keeps the list reference it was given, so changes made to that
 * list appear once the RecyclerView is told to refresh. Binding first sets the full bitmap, then
 * the nested holder's updateUI replaces it with the square crop.
 */
package com.prirator.ViewHolder;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.prirator.R;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
    private ArrayList<ImageModel> mModel;

    public ImageAdapter(ArrayList<ImageModel> model) {
        mModel = model;

    }

    @Override
    public int getItemCount() {
        // The count is read from the shared list on each call, so it follows any additions or
        // clears made to that list.
        return mModel.size();
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches item views itself.
        View itemsView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_image, parent, false);
        return new ImageViewHolder(itemsView);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        // The full bitmap is set before updateUI so the card still shows the image if cropping
        // throws, since updateUI catches its exceptions.
        ImageModel modelItem = mModel.get(position);

        // Imaging model
        holder.mainImage.setImageBitmap(modelItem.getImgBitmap());
        holder.updateUI(modelItem);
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        /**
         * VIEWS DECLARATION
         */
        // IMAGE
        private ImageView mainImage;

        // SELECTOR
        private ConstraintLayout changePhoto;

        public ImageViewHolder(View itemsView) {
            super(itemsView);


            // VIEW INIT SETUP
            mainImage = itemsView.findViewById(R.id.main_image);
        }

        public void updateUI(ImageModel model) {
            try {
                // Crop the image to a centered square
                Bitmap croppedBitmap;
                // Portrait or square: keep the full width and drop equal bands from top and
                // bottom. Example: 300 wide by 500 tall gives a y offset of (500-300)/2 = 100 and
                // a 300x300 crop; a square image gets offset 0.
                if (model.getImgBitmap().getHeight() >= model.getImgBitmap().getWidth()) {
                    croppedBitmap = Bitmap.createBitmap(model.getImgBitmap(), 0, Math.abs(model.getImgBitmap().getHeight() - model.getImgBitmap().getWidth()) / 2, model.getImgBitmap().getWidth(), model.getImgBitmap().getWidth());
                } else {
                    // Landscape: keep the full height and trim the sides. Example: 500 wide by 300
                    // tall gives an x offset of 100 and a 300x300 crop.
                    croppedBitmap = Bitmap.createBitmap(model.getImgBitmap(), Math.abs(model.getImgBitmap().getWidth() - model.getImgBitmap().getHeight()) / 2, 0, model.getImgBitmap().getHeight(), model.getImgBitmap().getHeight());
                }
                mainImage.setImageBitmap(croppedBitmap);
                changePhoto.getLayoutParams().height = mainImage.getLayoutParams().height;
                changePhoto.getLayoutParams().width = mainImage.getLayoutParams().width;
            } catch (Exception e) {
                // Any error is only printed, so the cell keeps the uncropped bitmap set during
                // binding.
                e.printStackTrace();
            }

        }
    }


}
