// Stand-in for SImagePicker's picker screen: a grid of the device's images (MediaStore), each
// shown through the configured ImageLoader; a tap returns that image's Uri.
package com.imnjh.imagepicker;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike SImagePicker's picker, this stub has no album switching, multiple selection or cropping:
 * one tap on a cell ends the activity with that single image.
 */
public class PhotoPickerActivity extends Activity {
    private static final int COLUMNS = 3;

    private PickerConfig mConfig;
    private List<Uri> mImages;
    private int mCellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mConfig = SImagePicker.getPickerConfig();
        mImages = queryImages(mConfig.getAppContext());
        mCellSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        TextView title = new TextView(this);
        title.setText("Photos");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(mConfig.getToolbarColor());
        title.setPadding(padding, padding, padding, padding);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        getWindow().setStatusBarColor(mConfig.getToolbarColor());

        GridView grid = new GridView(this);
        grid.setNumColumns(COLUMNS);
        grid.setAdapter(new ImageAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                returnImage(mImages.get(position));
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
    }

    private void returnImage(Uri uri) {
        ArrayList<String> selection = new ArrayList<>();
        selection.add(uri.toString());
        Intent data = new Intent();
        data.setData(uri);
        data.putStringArrayListExtra(SImagePicker.EXTRA_RESULT_SELECTION, selection);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The device's images, newest first.
     */
    private static List<Uri> queryImages(Context context) {
        List<Uri> images = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // The resolver returns null when there is no media provider
        if (cursor != null) {
            while (cursor.moveToNext()) {
                images.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
            }
            cursor.close();
        }
        return images;
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Object getItem(int position) {
            return mImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(PhotoPickerActivity.this);
                imageView.setLayoutParams(new AbsListView.LayoutParams(mCellSize, mCellSize));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            mConfig.getImageLoader().bindImage(imageView, mImages.get(position), mCellSize, mCellSize);
            return imageView;
        }
    }
}
