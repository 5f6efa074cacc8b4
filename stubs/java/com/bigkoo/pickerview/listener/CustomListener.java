// Stand-in for Android-PickerView's custom layout callback: gets the inflated custom layout so the
// caller can bind its buttons.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {

    void customLayout(View v);
}
