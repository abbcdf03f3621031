/*
 * Inflates fragment_home as the Home tab's view and holds no state. attachToRoot is false because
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
 * The Home tab of MainActivity.
 */
public class HomeFragment extends Fragment {

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }
}
