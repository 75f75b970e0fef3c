package com.tortafen.gotcha.transit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, its host here: it does the Android host's part and no more.
 * It starts the stand-in server, launches the launcher activity, grants the permissions it asks
 * for as a user accepting the prompt, follows each activity that the app starts, prints the
 * texts of the window and of any dialog on top, and writes a screenshot to target/app-start.png.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        standin.TransitServer.start();
        Activity activity = launch(new Intent(RuntimeEnvironment.getApplication(), PermissionActivity.class), true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Screen: " + activity.getClass().getName());
        View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        printTexts(top);
        screenshot(top, System.getProperty("buildDir", "target") + "/app-start.png");
    }

    /** Starts an activity, answers a permission prompt, and follows the activities it starts; returns the last. */
    static Activity launch(Intent intent, boolean grant) throws Exception {
        Activity activity = null;
        while (intent != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            activity = (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                int[] results = new int[request.requestedPermissions.length];
                if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                else java.util.Arrays.fill(results, -1);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            shadowOf(Looper.getMainLooper()).idle();
            intent = nextStartedInApp();
        }
        return activity;
    }

    /** The next activity that the app started for itself (a permission prompt or a browser is not followed). */
    static Intent nextStartedInApp() {
        Intent intent;
        do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null);
        return intent;
    }

    static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
            System.out.println((view instanceof Button ? "  [" : "  ") + ((TextView) view).getText() + (view instanceof Button ? "]" : ""));
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                printTexts(((android.view.ViewGroup) view).getChildAt(i));
    }

    static void screenshot(View view, String path) throws Exception {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
