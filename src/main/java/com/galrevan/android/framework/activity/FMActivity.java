/*
 * An Activity whose back press finishes it with the pop-in and pop-out animations named in the
 * configuration.
 */
package com.galrevan.android.framework.activity;

import android.app.Activity;

import com.galrevan.android.framework.Configure;

public class FMActivity extends Activity {

    @Override
    public void onBackPressed() {
        dismiss(true);
    }

    public void dismiss(Boolean animated) {
        this.finish();

        if (animated == true) {
            Configure configure = Configure.instance();
            String packageName = configure.getString("package.name");
            String popInAnimationResourceId = configure.getString("fragment.anim.pop.in");
            String popOutAnimationResourceId = configure.getString("fragment.anim.pop.out");
            // Resource names from the config are resolved in the package given by "package.name".
            // getIdentifier returns 0 for unknown names, and 0 means no animation for
            // overridePendingTransition.
            overridePendingTransition(getResources().getIdentifier(popInAnimationResourceId, "anim", packageName),
                    getResources().getIdentifier(popOutAnimationResourceId, "anim", packageName));
        }
    }
}
