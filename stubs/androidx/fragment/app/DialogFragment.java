// Stand-in for androidx.fragment.app.DialogFragment (shrunk member names), which is not served
// here: the platform DialogFragment.
package androidx.fragment.app;

import android.os.Bundle;

public class DialogFragment extends android.app.DialogFragment {

    /** Sets the arguments. */
    public void y1(Bundle args) {
        setArguments(args);
    }

    /** Shows the dialog through the manager. */
    public void b2(FragmentManager manager, String tag) {
        show(manager.platform, tag);
    }
}
