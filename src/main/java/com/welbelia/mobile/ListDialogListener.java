/*
 * Reports a picked list index together with the dialog's tag.
 */
package com.welbelia.mobile;

public interface ListDialogListener {
    void onItemClick(String tag, int position);
}
