package com.tortafen.gotcha.transit;

import android.app.TabActivity;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Lets TabActivity.getTabHost() run the framework's own code, so a tab screen gets the TabHost of its
 * layout (with its tab content view) instead of Robolectric's detached one. Named in robolectric.properties.
 */
@Implements(TabActivity.class)
public class RealTabActivityShadow extends ShadowActivityGroup {
}
