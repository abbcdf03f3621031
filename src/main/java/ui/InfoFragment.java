/*
 * Inflates fragment_info as the Info tab's view and holds no state. attachToRoot is false because
 * the fragment manager adds the view to the container itself.
 */
package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.gartenia.android.videoenhancerpro.R;

/**
 * The Info tab of MainActivity.
 */
public class InfoFragment extends Fragment {

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }
}
