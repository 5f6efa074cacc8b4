/*
 * Shows a single-choice list of notification sound names from a string array, preselecting the
 * name passed in the "selectedItem" argument. Each tap records the name and plays a preview
 * through one MediaPlayer, which playSound replaces and onDismiss releases. OK passes the last
 * tapped name, or the preselected one if nothing was tapped, to the listener together with the
 * fragment tag; Cancel reports nothing. onStart tints the title and divider with the Aesthetic
 * accent color.
 */
package com.welbelia.mobile.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.afollestad.aesthetic.Aesthetic;
import com.welbelia.mobile.R;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.Arrays;

public class SoundSelector extends DialogFragment {

    private static final String TAG = SoundSelector.class.getSimpleName();
    /**
     * Either set through setListener before the dialog is shown or taken from the host context in
     * onAttach; cleared again in onDetach.
     */
    private SoundSelectorListener mListener;
    private String[] mItems;
    private String mSelectedItem;
    private MediaPlayer mPlayer;

    public interface SoundSelectorListener {
        void onItemsSelected(String tag, String item);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // Arguments must be set before the dialog is created, because getArguments() is read
        // without a null check; a missing key falls back to "Default".
        mSelectedItem = args.getString("selectedItem", "Default");

        mItems = getResources().getStringArray(R.array.setting_notification_sound_options);

        // indexOf gives -1 when the name is not in the array, and the list then opens with no item
        // checked.
        int selectedIndex = Arrays.asList(mItems).indexOf(mSelectedItem);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Select Notification Sound")
                .setSingleChoiceItems(mItems, selectedIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // Remember the chosen sound and play a preview of it
                        mSelectedItem = mItems[id];
                        Log.d(TAG, "notification sound selected: " + mSelectedItem);
                        playSound(mSelectedItem);
                    }
                })

                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            // mSelectedItem still holds the preselected name if the user never
                            // tapped an item.
                            mListener.onItemsSelected(getTag(), mSelectedItem);
                        }
                    }
                })

                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog  = (AlertDialog) getDialog();

        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);

            try {
                // Framework view ids are looked up by name; the divider null check covers a lookup
                // that finds no view.
                int titleViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);

                final TextView textView= (TextView) dialog.findViewById(titleViewId);

                int dividerId = getResources().getIdentifier("android:id/titleDivider", null, null);

                final View divider = dialog.findViewById(dividerId);
                if(divider != null) {
                    divider.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                }

                // take(1) applies the current accent color once and then ends the subscription, so
                // later accent changes do not reach this dialog.
                Aesthetic.get().colorAccent()
                        .take(1)
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(@NonNull Integer color) throws Exception {
                                textView.setTextColor(color);
                                if(divider != null) {
                                    divider.setBackgroundColor(color);
                                }
                            }
                        });
            } catch (Exception e) {
                // Any failure while styling leaves the default look; the dialog is still shown.
                Log.e(TAG, "Unable to style the dialog.");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A listener already set through setListener takes precedence; only without one must the
        // context implement SoundSelectorListener, or attaching throws.
        if (mListener == null) {
            if (context instanceof SoundSelectorListener) {
                mListener = (SoundSelectorListener) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement SoundSelectorListener");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // OK, Cancel and a touch outside all end here, so the last preview is released.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void setListener(SoundSelectorListener listener) {
        mListener = listener;
    }

    private void playSound(String sound) {

        // The previous preview is released first so previews do not overlap and its player
        // resources are freed; onDismiss releases the last one.
        if (mPlayer != null) {
            Log.d(TAG, "media player is playing: " + mPlayer.isPlaying());
            mPlayer.release();
        }

        // Maps the display name to a raw resource name, so "Soft Chime" becomes "softchime".
        final String realSound = sound.toLowerCase().replace(" ", "");
        // The handler uses the calling thread's looper, so the player is created on a later pass
        // of that loop rather than inside the click callback.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // resId is 0 when no raw resource has that name, and the check below then falls
                // back to the system default notification sound.
                int resId = getResources().getIdentifier(realSound, "raw", getActivity().getPackageName());

                Uri uri = null;
                if (resId > 0) {
                    uri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + resId);
                } else {
                    uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }

                // The new player goes into the field so the next playSound or onDismiss releases
                // it.
                mPlayer = MediaPlayer.create(getActivity(), uri);
                mPlayer.start();
            }
        });
    }
}
