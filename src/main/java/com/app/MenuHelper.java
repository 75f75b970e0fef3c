package com.app;

import android.app.Activity;
import android.view.Menu;

import com.tortafen.gotcha.transit.R;

/**
 * Builds the browser's options menu. The flags tell which history steps are possible: 1024 back and
 * forward, 2048 back only, 4096 forward only, 8192 neither, 0 before the first page.
 */
public class MenuHelper {
    public static final int ITEM_FORWARD = 16384;
    public static final int ITEM_BACK = 32768;
    public static final int ITEM_RELOAD = 65536;
    public static final int ITEM_LEAVE = 131072;

    public static Menu createMenu(Activity activity, Menu menu, int flags) {
        if (flags == 1024 || flags == 2048) {
            menu.add(Menu.NONE, ITEM_BACK, Menu.NONE, R.string.web_back);
        }
        if (flags == 1024 || flags == 4096) {
            menu.add(Menu.NONE, ITEM_FORWARD, Menu.NONE, R.string.web_forward);
        }
        menu.add(Menu.NONE, ITEM_RELOAD, Menu.NONE, R.string.web_reload);
        menu.add(Menu.NONE, ITEM_LEAVE, Menu.NONE, R.string.web_leave);
        return menu;
    }
}
