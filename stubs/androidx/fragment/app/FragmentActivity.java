// Stand-in for androidx.fragment.app.FragmentActivity (not served): a platform Activity whose support manager wraps getFragmentManager().
package androidx.fragment.app;

public class FragmentActivity extends android.app.Activity {
    private FragmentManager manager;

    public FragmentManager getSupportFragmentManager() {
        if (manager == null) {
            manager = new FragmentManager(getFragmentManager());
        }
        return manager;
    }
}
