package com.welbelia.mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Dialog listing the given items. A tap closes it and reports the position to the listener, with
 * this dialog's tag, so one listener can tell several lists apart.
 */
public class ListDialog extends DialogFragment {
    private ListDialogListener mListener;

    /**
     * Must be called before show. Title and items go into the arguments, so they survive a
     * re-creation of the dialog.
     */
    public void setOptions(String title, String[] items, ListDialogListener listener) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("items", items);
        setArguments(args);
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString("title"))
                .setItems(args.getStringArray("items"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onItemClick(getTag(), which);
                        }
                    }
                });
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A re-created dialog has lost the listener given to setOptions; a host activity that
        // listens takes its place.
        if (mListener == null && context instanceof ListDialogListener) {
            mListener = (ListDialogListener) context;
        }
    }
}
