package com.galrevan.android.framework.ui;

import androidx.fragment.app.Fragment;

/**
 * A screen of an FMFragmentActivity; apps subclass it.
 */
public class FMFragment extends Fragment {
    /**
     * Set by FMFragmentActivity: true for the root fragment, false for pushed ones.
     */
    public boolean hidesBackButton = false;
}
