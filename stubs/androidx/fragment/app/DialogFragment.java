// Stand-in for androidx.fragment.app.DialogFragment, which is not served here: the platform
// DialogFragment.
package androidx.fragment.app;

public class DialogFragment extends android.app.DialogFragment {

    /** Shows the dialog through the manager. */
    public void show(FragmentManager manager, String tag) {
        show(manager.platform, tag);
    }
}
