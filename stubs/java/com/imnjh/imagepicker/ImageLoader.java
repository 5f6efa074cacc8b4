// Stand-in for SImagePicker's image loader: how the picker shows an image in one of its cells.
package com.imnjh.imagepicker;

import android.net.Uri;
import android.widget.ImageView;

public interface ImageLoader {

    /**
     * Loads the image at uri into imageView, scaled to about width x height pixels.
     */
    void bindImage(ImageView imageView, Uri uri, int width, int height);
}
