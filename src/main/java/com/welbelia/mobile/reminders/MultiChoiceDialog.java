package com.welbelia.mobile.reminders;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.welbelia.mobile.R;

/**
 * The multi-choice list that RepeatDialog and NotificationDialog show. The "checkedItems"
 * argument gives the starting checks; OK reports all checks to the host activity with the
 * dialog's tag, Cancel reports nothing.
 */
abstract class MultiChoiceDialog extends DialogFragment {
    private boolean[] mCheckedItems;

    protected abstract int getTitleRes();

    protected abstract int getItemsRes();

    protected abstract void onItemsSelected(boolean[] checkedItems);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A copy: the dialog writes each tap into its array, and the caller's must stay as it is
        // until OK.
        mCheckedItems = getArguments().getBooleanArray("checkedItems").clone();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getTitleRes())
                .setMultiChoiceItems(getItemsRes(), mCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        mCheckedItems[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onItemsSelected(mCheckedItems);
                    }
                })
                .setNegativeButton(R.string.text_cancel, null);
        return builder.create();
    }
}
