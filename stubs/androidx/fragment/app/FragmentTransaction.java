// Stand-in for androidx.fragment.app.FragmentTransaction, which is not served here: hands on to the
// platform android.app.FragmentTransaction.
package androidx.fragment.app;

public class FragmentTransaction {

    final android.app.FragmentTransaction platform;

    FragmentTransaction(android.app.FragmentTransaction platform) {
        this.platform = platform;
    }

    /** Replaces what the container holds with the fragment. */
    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        platform.replace(containerViewId, fragment);
        return this;
    }

    public int commit() {
        return platform.commit();
    }
}
