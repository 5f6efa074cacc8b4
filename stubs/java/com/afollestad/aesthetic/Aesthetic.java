// Stand-in for the Aesthetic theming library: keeps the theme colours in SharedPreferences, streams
// the primary and accent colours, and colours the attached activity's toolbar and status bar.
package com.afollestad.aesthetic;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public class Aesthetic {
    private static final String PREFS_NAME = "aesthetic";
    private static final String KEY_APPLIED = "applied";
    private static final String KEY_ACTIVITY_THEME = "activity_theme";
    private static final String KEY_COLOR_PRIMARY = "color_primary";
    private static final String KEY_COLOR_ACCENT = "color_accent";
    private static final String KEY_COLOR_STATUS_BAR = "color_status_bar";
    private static final String KEY_TEXT_COLOR_PRIMARY = "text_color_primary";
    private static final String KEY_TEXT_COLOR_SECONDARY = "text_color_secondary";
    private static final String KEY_COLOR_ICON_TITLE_INACTIVE = "color_icon_title_inactive";

    private static Aesthetic sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    // Values set since the last apply()
    private final Map<String, Integer> mPending = new HashMap<>();
    private final BehaviorSubject<Integer> mColorPrimary;
    private final BehaviorSubject<Integer> mColorAccent;
    private AppCompatActivity mActivity;

    private Aesthetic(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mColorPrimary = storedSubject(KEY_COLOR_PRIMARY);
        mColorAccent = storedSubject(KEY_COLOR_ACCENT);
    }

    private BehaviorSubject<Integer> storedSubject(String key) {
        if (mPrefs.contains(key)) {
            return BehaviorSubject.createDefault(mPrefs.getInt(key, 0));
        }
        return BehaviorSubject.create();
    }

    /**
     * Makes the activity the one apply() themes and gives it the stored activity theme. Call it
     * before super.onCreate. A new application (a new process) gets a fresh instance.
     */
    public static Aesthetic attach(AppCompatActivity activity) {
        Context appContext = activity.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new Aesthetic(appContext);
        }
        sInstance.mActivity = activity;
        int theme = sInstance.mPrefs.getInt(KEY_ACTIVITY_THEME, 0);
        if (theme != 0) {
            activity.setTheme(theme);
        }
        return sInstance;
    }

    public static Aesthetic get() {
        if (sInstance == null) {
            throw new IllegalStateException("Aesthetic.attach() has not been called");
        }
        return sInstance;
    }

    /**
     * Called when the activity comes to the front: it becomes the attached one and is coloured
     * with the stored theme.
     */
    public static void resume(AppCompatActivity activity) {
        attach(activity).colorActivity();
    }

    public static void pause(AppCompatActivity activity) {
        if (sInstance != null && sInstance.mActivity == activity) {
            sInstance.mActivity = null;
        }
    }

    /**
     * True until the first apply().
     */
    public static boolean isFirstTime() {
        return !get().mPrefs.getBoolean(KEY_APPLIED, false);
    }

    public Observable<Integer> colorPrimary() {
        return mColorPrimary;
    }

    public Observable<Integer> colorAccent() {
        return mColorAccent;
    }

    public Aesthetic activityTheme(@StyleRes int theme) {
        mPending.put(KEY_ACTIVITY_THEME, theme);
        return this;
    }

    public Aesthetic colorPrimaryRes(@ColorRes int res) {
        mPending.put(KEY_COLOR_PRIMARY, ContextCompat.getColor(mContext, res));
        return this;
    }

    public Aesthetic colorAccentRes(@ColorRes int res) {
        mPending.put(KEY_COLOR_ACCENT, ContextCompat.getColor(mContext, res));
        return this;
    }

    public Aesthetic colorStatusBarRes(@ColorRes int res) {
        mPending.put(KEY_COLOR_STATUS_BAR, ContextCompat.getColor(mContext, res));
        return this;
    }

    public Aesthetic textColorPrimaryRes(@ColorRes int res) {
        mPending.put(KEY_TEXT_COLOR_PRIMARY, ContextCompat.getColor(mContext, res));
        return this;
    }

    public Aesthetic textColorSecondaryRes(@ColorRes int res) {
        mPending.put(KEY_TEXT_COLOR_SECONDARY, ContextCompat.getColor(mContext, res));
        return this;
    }

    public Aesthetic colorIconTitleInactive(@ColorInt int color) {
        mPending.put(KEY_COLOR_ICON_TITLE_INACTIVE, color);
        return this;
    }

    /**
     * Stores the values set since the last apply, emits the new colours and colours the attached
     * activity. The first apply recreates that activity, so it starts again with the theme.
     */
    public void apply() {
        boolean firstTime = isFirstTime();

        SharedPreferences.Editor editor = mPrefs.edit();
        for (Map.Entry<String, Integer> entry : mPending.entrySet()) {
            editor.putInt(entry.getKey(), entry.getValue());
        }
        editor.putBoolean(KEY_APPLIED, true);
        editor.apply();
        mPending.clear();

        if (mPrefs.contains(KEY_COLOR_PRIMARY)) {
            mColorPrimary.onNext(mPrefs.getInt(KEY_COLOR_PRIMARY, 0));
        }
        if (mPrefs.contains(KEY_COLOR_ACCENT)) {
            mColorAccent.onNext(mPrefs.getInt(KEY_COLOR_ACCENT, 0));
        }

        if (mActivity != null) {
            colorActivity();
            if (firstTime) {
                mActivity.recreate();
            }
        }
    }

    /**
     * Only the status bar and the first Toolbar found in the view tree are coloured here, and only
     * its background and title and subtitle text. The Aesthetic library also tints other views of
     * the activity as they are inflated.
     */
    private void colorActivity() {
        if (mPrefs.contains(KEY_COLOR_STATUS_BAR)) {
            mActivity.getWindow().setStatusBarColor(mPrefs.getInt(KEY_COLOR_STATUS_BAR, 0));
        }
        Toolbar toolbar = findToolbar(mActivity.getWindow().getDecorView());
        if (toolbar != null) {
            if (mPrefs.contains(KEY_COLOR_PRIMARY)) {
                toolbar.setBackgroundColor(mPrefs.getInt(KEY_COLOR_PRIMARY, 0));
            }
            if (mPrefs.contains(KEY_COLOR_ICON_TITLE_INACTIVE)) {
                int color = mPrefs.getInt(KEY_COLOR_ICON_TITLE_INACTIVE, 0);
                toolbar.setTitleTextColor(color);
                toolbar.setSubtitleTextColor(color);
            }
        }
    }

    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar toolbar = findToolbar(group.getChildAt(i));
                if (toolbar != null) {
                    return toolbar;
                }
            }
        }
        return null;
    }
}
