// Stand-in for androidx.fragment.app.Fragment, which is not served here: the platform Fragment.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
