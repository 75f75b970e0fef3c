// Stand-in for androidx.fragment.app.Fragment (not served): the platform android.app.Fragment.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
