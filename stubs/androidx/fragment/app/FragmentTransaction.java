// Stand-in for androidx.fragment.app.FragmentTransaction (shrunk member names), which is not served
// here: hands on to the platform android.app.FragmentTransaction.
package androidx.fragment.app;

public class FragmentTransaction {

    final android.app.FragmentTransaction platform;

    FragmentTransaction(android.app.FragmentTransaction platform) {
        this.platform = platform;
    }

    /** Replaces what the container holds with the fragment. */
    public FragmentTransaction n(int containerViewId, Fragment fragment) {
        platform.replace(containerViewId, fragment);
        return this;
    }

    /** Commits. */
    public int g() {
        return platform.commit();
    }
}
