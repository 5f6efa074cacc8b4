/*
 * Shows the app's label and version name, read from the package manager each time the view is
 * created, with the version put into a format string.
 */
package com.welbelia.mobile.about;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welbelia.mobile.R;

/**
 * Tab 3: the app's name and version as the package manager reports them.
 */
public class AboutFragment extends Fragment {

    /**
     * Log tag, the class's simple name.
     */
    private static final String TAG = AboutFragment.class.getSimpleName();

    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        TextView lblAppName = (TextView) rootView.findViewById(R.id.lblAppName);
        TextView lblVersion = (TextView) rootView.findViewById(R.id.lblVersion);

        PackageManager packageManager = getActivity().getPackageManager();
        // The name is the application label loaded through the package manager, not a fixed
        // string.
        lblAppName.setText(getActivity().getApplicationInfo().loadLabel(packageManager));
        try {
            // Flags 0 are enough for versionName; if the lookup throws, lblVersion keeps the
            // layout's text and the error is only logged.
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            lblVersion.setText(getString(R.string.about_version_format, packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Own package not found", e);
        }

        return rootView;
    }
}
