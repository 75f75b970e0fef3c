// Stand-in for androidx.fragment.app.FragmentTransaction (not served): hands on to the platform android.app.FragmentTransaction.
package androidx.fragment.app;

public class FragmentTransaction {
    public static final int TRANSIT_FRAGMENT_FADE = android.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE;

    final android.app.FragmentTransaction real;

    FragmentTransaction(android.app.FragmentTransaction real) {
        this.real = real;
    }

    /**
     * Not handed on: the platform manager takes animator resources and fails on the tween (anim)
     * resources given here, so fragments change without them.
     */
    public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
        return this;
    }

    public FragmentTransaction detach(Fragment fragment) {
        real.detach(fragment);
        return this;
    }

    public FragmentTransaction attach(Fragment fragment) {
        real.attach(fragment);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        real.replace(containerViewId, fragment, tag);
        return this;
    }

    public FragmentTransaction setTransition(int transit) {
        real.setTransition(transit);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        real.addToBackStack(name);
        return this;
    }

    public int commit() {
        return real.commit();
    }
}
