// Stand-in for androidx.fragment.app.FragmentManager, which is not served here: hands on to the
// platform android.app.FragmentManager.
package androidx.fragment.app;

public class FragmentManager {

    final android.app.FragmentManager platform;

    public FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(platform.beginTransaction());
    }
}
