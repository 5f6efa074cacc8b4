package com.welbelia.mobile.reminders;

import com.welbelia.mobile.R;

/**
 * Multi-choice list of the repeat modes (reminder_repeat_mode): Sunday to Saturday, monthly,
 * yearly. The host activity implements RepeatDialogListener.
 */
public class RepeatDialog extends MultiChoiceDialog {

    public interface RepeatDialogListener {
        void onItemsSelected(String tag, boolean[] checkedItems);
    }

    @Override
    protected int getTitleRes() {
        return R.string.pick_repeat;
    }

    @Override
    protected int getItemsRes() {
        return R.array.reminder_repeat_mode;
    }

    @Override
    protected void onItemsSelected(boolean[] checkedItems) {
        ((RepeatDialogListener) getActivity()).onItemsSelected(getTag(), checkedItems);
    }
}
