/*
 * Supplies the title and item list of the notify-in-advance choices to the shared multi-choice
 * dialog, and passes the confirmed checks to the host activity along with this dialog's tag.
 */
package com.welbelia.mobile.reminders;

import com.welbelia.mobile.R;

/**
 * Multi-choice list of the notify-in-advance options (notify_in_advance_option_text). The host
 * activity implements NotificationDialogListener.
 */
public class NotificationDialog extends MultiChoiceDialog {

    public interface NotificationDialogListener {
        void onItemsSelected(String tag, boolean[] checkedItems);
    }

    @Override
    protected int getTitleRes() {
        return R.string.pick_notification;
    }

    @Override
    protected int getItemsRes() {
        return R.array.notify_in_advance_option_text;
    }

    /**
     * The cast throws ClassCastException if the host activity does not implement
     * NotificationDialogListener.
     */
    @Override
    protected void onItemsSelected(boolean[] checkedItems) {
        ((NotificationDialogListener) getActivity()).onItemsSelected(getTag(), checkedItems);
    }
}
