// Stand-in for the AppCompat activity (androidx.appcompat.app.AppCompatActivity, shrunk name),
// which is not served here: hands on to the platform Activity, action bar and fragment manager.
package e;

import android.app.ActionBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class b_2 extends FragmentActivity {

    /** The support fragment manager. */
    public FragmentManager s() {
        return new FragmentManager(getFragmentManager());
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
