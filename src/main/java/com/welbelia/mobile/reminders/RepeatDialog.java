package com.welbelia.mobile.reminders;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.welbelia.mobile.R;

/**
 * Multi-choice list of the repeat modes (reminder_repeat_mode): Sunday to Saturday, monthly,
 * yearly. The "checkedItems" argument gives the starting checks; OK reports all checks to the
 * host activity with this dialog's tag, Cancel reports nothing.
 */
public class RepeatDialog extends DialogFragment {
    private RepeatDialogListener mListener;
    private boolean[] mCheckedItems;

    public interface RepeatDialogListener {
        void onItemsSelected(String tag, boolean[] checkedItems);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A copy: the dialog writes each tap into its array, and the caller's must stay as it is
        // until OK.
        mCheckedItems = getArguments().getBooleanArray("checkedItems").clone();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pick_repeat)
                .setMultiChoiceItems(R.array.reminder_repeat_mode, mCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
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
        if (context instanceof RepeatDialogListener) {
            mListener = (RepeatDialogListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RepeatDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
