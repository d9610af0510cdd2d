// Stand-in for StfalconImageViewer (com.github.stfalcon-studio:StfalconImageViewer): a full-screen dialog showing one image.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.List;

public class StfalconImageViewer<T> {
    private final List<T> images;
    private final ImageLoader<T> imageLoader;
    private final ImageView imageView;

    private StfalconImageViewer(Builder<T> builder) {
        images = builder.images;
        imageLoader = builder.imageLoader;
        imageView = new ImageView(builder.context);
        Dialog dialog = new Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(imageView);
        dialog.show();
        // Always opens at the first image in a plain dialog with no swiping, unlike the library's
        // viewer, which pages through the whole list.
        setCurrentPosition(0);
    }

    public void setCurrentPosition(int position) {
        imageLoader.loadImage(imageView, images.get(position));
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> imageLoader;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.images = images;
            this.imageLoader = imageLoader;
        }

        public StfalconImageViewer<T> show() {
            return new StfalconImageViewer<>(this);
        }
    }
}
