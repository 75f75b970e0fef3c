// Stand-in for the Hami Apps SDK (a licence server): the check always refuses, so it never forwards.
package net.emome.hamiapps.sdk;

import android.app.Activity;
import android.os.Bundle;

public abstract class ForwardActivity extends Activity {
    public abstract Class<?> getTargetActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
