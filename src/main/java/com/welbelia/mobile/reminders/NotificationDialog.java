package com.welbelia.mobile.reminders;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.welbelia.mobile.R;

/**
 * Multi-choice list of the notify-in-advance options (notify_in_advance_option_text). The
 * "checkedItems" argument gives the starting checks; OK reports all checks to the host activity
 * with this dialog's tag, Cancel reports nothing.
 */
public class NotificationDialog extends DialogFragment {
    private NotificationDialogListener mListener;
    private boolean[] mCheckedItems;

    public interface NotificationDialogListener {
        void onItemsSelected(String tag, boolean[] checkedItems);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A copy: the dialog writes each tap into its array, and the caller's must stay as it is
        // until OK.
        mCheckedItems = getArguments().getBooleanArray("checkedItems").clone();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pick_notification)
                .setMultiChoiceItems(R.array.notify_in_advance_option_text, mCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        mCheckedItems[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onItemsSelected(getTag(), mCheckedItems);
                    }
                })
                .setNegativeButton(R.string.text_cancel, null);
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotificationDialogListener) {
            mListener = (NotificationDialogListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement NotificationDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
