// Stand-in for SImagePicker: holds the picker configuration and starts the single-image picker
// (PhotoPickerActivity) for a result.
package com.imnjh.imagepicker;

import android.app.Activity;
import android.content.Intent;

public class SImagePicker {
    /**
     * Result extra: ArrayList<String> with the picked image's uri.
     */
    public static final String EXTRA_RESULT_SELECTION = "EXTRA_RESULT_SELECTION";

    private static PickerConfig sPickerConfig;

    private final Activity mActivity;

    private SImagePicker(Activity activity) {
        mActivity = activity;
    }

    public static void init(PickerConfig pickerConfig) {
        sPickerConfig = pickerConfig;
    }

    public static PickerConfig getPickerConfig() {
        return sPickerConfig;
    }

    public static SImagePicker from(Activity activity) {
        return new SImagePicker(activity);
    }

    /**
     * Opens the picker. On a pick the activity gets RESULT_OK with the image's Uri as the result
     * Intent's data and under EXTRA_RESULT_SELECTION.
     */
    public void forResult(int requestCode) {
        mActivity.startActivityForResult(new Intent(mActivity, PhotoPickerActivity.class), requestCode);
    }
}
