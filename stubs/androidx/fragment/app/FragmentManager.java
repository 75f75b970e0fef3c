// Stand-in for androidx.fragment.app.FragmentManager (not served): hands on to the platform android.app.FragmentManager.
package androidx.fragment.app;

public class FragmentManager {
    final android.app.FragmentManager real;

    FragmentManager(android.app.FragmentManager real) {
        this.real = real;
    }

    public interface OnBackStackChangedListener {
        void onBackStackChanged();
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(real.beginTransaction());
    }

    /**
     * Unlike androidx, which keeps its own fragments, this stub asks the platform manager and
     * gives null for a platform fragment of another class.
     */
    public Fragment findFragmentById(int id) {
        android.app.Fragment f = real.findFragmentById(id);
        return f instanceof Fragment ? (Fragment) f : null;
    }

    public Fragment findFragmentByTag(String tag) {
        android.app.Fragment f = real.findFragmentByTag(tag);
        return f instanceof Fragment ? (Fragment) f : null;
    }

    public void addOnBackStackChangedListener(final OnBackStackChangedListener listener) {
        real.addOnBackStackChangedListener(new android.app.FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                listener.onBackStackChanged();
            }
        });
    }

    public int getBackStackEntryCount() {
        return real.getBackStackEntryCount();
    }

    public void popBackStack() {
        real.popBackStack();
    }
}
