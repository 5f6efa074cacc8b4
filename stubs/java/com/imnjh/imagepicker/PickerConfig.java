// Stand-in for SImagePicker's configuration: the application context, the image loader and the
// colour of the picker's title bar.
package com.imnjh.imagepicker;

import android.content.Context;

public class PickerConfig {
    private final Context mAppContext;
    private final ImageLoader mImageLoader;
    private final int mToolbarColor;

    private PickerConfig(Builder builder) {
        mAppContext = builder.mAppContext;
        mImageLoader = builder.mImageLoader;
        mToolbarColor = builder.mToolbarColor;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public int getToolbarColor() {
        return mToolbarColor;
    }

    public static class Builder {
        private Context mAppContext;
        private ImageLoader mImageLoader;
        private int mToolbarColor;

        public Builder setAppContext(Context appContext) {
            mAppContext = appContext.getApplicationContext();
            return this;
        }

        public Builder setImageLoader(ImageLoader imageLoader) {
            mImageLoader = imageLoader;
            return this;
        }

        public Builder setToolbaseColor(int toolbarColor) {
            mToolbarColor = toolbarColor;
            return this;
        }

        public PickerConfig build() {
            return new PickerConfig(this);
        }
    }
}
