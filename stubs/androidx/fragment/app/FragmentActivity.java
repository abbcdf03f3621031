// Stand-in for androidx.fragment.app.FragmentActivity, which is not served here: the platform Activity.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
