/*
 * Shows the signed-in user's name and cached avatar, and replaces the avatar. A tap on the picture
 * or the change button opens the image picker, onActivityResult reads the chosen image, readAvatar
 * shrinks it to PNG bytes, and uploadAvatar stores them in Firebase Storage. Only after the upload
 * succeeds are the bytes put into the shared UserInfo, the picture updated, and
 * AvatarDidChangeNotification posted. A read failure shows a toast and uploads nothing.
 */
package com.welbelia.mobile.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.aesthetic.AestheticActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.imnjh.imagepicker.SImagePicker;
import com.welbelia.mobile.EventBusEvent;
import com.welbelia.mobile.R;
import com.welbelia.mobile.WelbeLiaApplication;
import com.welbelia.mobile.model.UserInfo;
import com.welbelia.mobile.util.PreferenceUtils;
import com.welbelia.mobile.util.UIUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;

/**
 * The user's own profile: avatar and name. A new avatar is picked from the device's images,
 * stored at userAvatars/<accountId>.png and cached in the current user info.
 */
@EActivity(R.layout.activity_profile)
public class ProfileActivity extends AestheticActivity {

    private static final String TAG = ProfileActivity.class.getSimpleName();
    /**
     * The request code that onActivityResult matches to tell the picker's result apart from
     * others.
     */
    private static final int REQUEST_PICK_AVATAR = 1;
    /**
     * Longest side of the stored avatar in pixels. It keeps the PNG well under the 1 MB that the
     * avatar downloads accept.
     */
    private static final int AVATAR_SIZE = 256;

    @ViewById(R.id.imgAvatar)
    protected ImageView mImgAvatar;

    @ViewById(R.id.lblHeadName)
    protected TextView mLblHeadName;

    /**
     * Set by the first initViews call, so the toolbar and header are set up only once.
     */
    private boolean mViewInited;

    @AfterViews
    protected void initViews() {
        if (!mViewInited) {
            mViewInited = true;

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.profile_title));

            UserInfo currentUserInfo = WelbeLiaApplication.getInsance().getCurrentUserInfo();
            mLblHeadName.setText(String.format("%s %s", currentUserInfo.getFirstName(), currentUserInfo.getLastName()));
            // Without cached bytes the layout's default picture stays.
            if (currentUserInfo.getAvatar() != null) {
                mImgAvatar.setImageDrawable(currentUserInfo.getAvatarDrawable());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow acts like Back and closes the profile.
                super.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Click({R.id.imgAvatar, R.id.btnChangeAvatar})
    protected void changeAvatar_OnClick() {
        // The picked image comes back to onActivityResult under REQUEST_PICK_AVATAR.
        SImagePicker.from(this).forResult(REQUEST_PICK_AVATAR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other requests' results fall through with nothing done.
        if (requestCode == REQUEST_PICK_AVATAR && resultCode == RESULT_OK) {
            try {
                // Reading and scaling happen on this thread before the upload starts. Only the
                // storage write runs asynchronously.
                uploadAvatar(readAvatar(data.getData()));
            } catch (IOException e) {
                Log.e(TAG, "Failed to read the picked image", e);
                UIUtils.showToast(this, getString(R.string.profile_avatar_unreadable));
            }
        }
    }

    /**
     * Decodes the picked image and returns it as PNG bytes, scaled down so its longest side is at
     * most AVATAR_SIZE.
     */
    private byte[] readAvatar(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            // The finally block closes the stream whether or not decoding throws.
            in.close();
        }
        // decodeStream returns null for data it cannot decode. The IOException routes this case to
        // the caller's toast.
        if (bitmap == null) {
            throw new IOException("Not an image: " + uri);
        }

        // For example, 1024 x 768 gives min(1, 256 / 1024) = 0.25, so the result is 256 x 192. A
        // 200 x 100 image keeps a scale of 1 and is never enlarged.
        float scale = Math.min(1f, (float) AVATAR_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Math.max(1, ...) keeps each side at least one pixel. A 4000 x 5 image scales by 0.064,
        // so its height of 0.32 rounds to 0 and becomes 1.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the encoder ignores the quality of 100.
        scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * The new avatar is cached and announced only once the upload has succeeded.
     */
    private void uploadAvatar(final byte[] bytes) {
        // The account id names the file, for example userAvatars/15551234567.png, so a new upload
        // overwrites the user's previous avatar.
        String currentAccountId = PreferenceUtils.getAccountId(this);
        StorageReference avatarRef = WelbeLiaApplication.getInsance().getStorageRef().child(String.format("userAvatars/%s.png", currentAccountId));
        avatarRef.putBytes(bytes).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                UserInfo currentUserInfo = WelbeLiaApplication.getInsance().getCurrentUserInfo();
                // The shared UserInfo now holds the new bytes, so later getAvatarDrawable calls
                // show this avatar.
                currentUserInfo.setAvatar(bytes);
                mImgAvatar.setImageDrawable(currentUserInfo.getAvatarDrawable());

                // Posted after the cache is updated, so subscribers that read UserInfo see the new
                // bytes.
                EventBus.getDefault().post(new EventBusEvent("AvatarDidChangeNotification"));
            }
        });
    }
}
