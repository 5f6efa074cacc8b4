// Stand-in for the Aesthetic theming library's base activity: attaches itself to Aesthetic while
// it is created or in front, so Aesthetic themes it.
package com.afollestad.aesthetic;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AestheticActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Aesthetic.attach(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Aesthetic.resume(this);
    }

    @Override
    protected void onPause() {
        Aesthetic.pause(this);
        super.onPause();
    }
}
