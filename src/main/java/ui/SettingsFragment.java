/*
 * Inflates fragment_settings as the Settings tab's view and holds no state. attachToRoot is false
 * because the fragment manager adds the view to the container itself.
 */
package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.gartenia.android.videoenhancerpro.R;

/**
 * The Settings tab of MainActivity.
 */
public class SettingsFragment extends Fragment {

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }
}
