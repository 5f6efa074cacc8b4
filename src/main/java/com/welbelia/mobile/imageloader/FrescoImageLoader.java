package com.welbelia.mobile.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.imnjh.imagepicker.ImageLoader;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The image picker's loader: decodes each image with Fresco's pipeline, scaled down to the size
 * asked for, and sets the bitmap on the view.
 */
public class FrescoImageLoader implements ImageLoader {
    private static final String TAG = FrescoImageLoader.class.getSimpleName();

    /**
     * The last image asked for per view. The picker's grid reuses its views, so a load that
     * finishes after the view was given another image is dropped.
     */
    private final Map<ImageView, Uri> mRequestedUris = new WeakHashMap<>();

    private final Context mAppContext;

    public FrescoImageLoader(Context context) {
        mAppContext = context.getApplicationContext();
    }

    /**
     * Call on the main thread. A width or height of 0 or less loads the image at full size.
     * Fresco's image pipeline is started on the first image, if nothing did before. Only the
     * pipeline is used, not Fresco's views; sampling, buffer memory and the Java transcoder keep
     * it on Java code, so Fresco's native library loader (set up by Fresco.initialize) is not
     * needed.
     */
    @Override
    public void bindImage(final ImageView imageView, final Uri uri, int width, int height) {
        if (!ImagePipelineFactory.hasBeenInitialized()) {
            ImagePipelineConfig config = ImagePipelineConfig.newBuilder(mAppContext)
                    .setDownsampleEnabled(true)
                    .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                    .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                    .build();
            ImagePipelineFactory.initialize(config);
        }
        mRequestedUris.put(imageView, uri);

        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
        if (width > 0 && height > 0) {
            builder.setResizeOptions(new ResizeOptions(width, height));
        }
        ImageRequest request = builder.build();

        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, null);
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                if (bitmap != null && uri.equals(mRequestedUris.get(imageView))) {
                    // The pipeline may reuse its bitmap once this returns, so the view gets a copy.
                    imageView.setImageBitmap(bitmap.copy(bitmap.getConfig(), false));
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                Log.w(TAG, "cannot load image " + uri, dataSource.getFailureCause());
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }
}
