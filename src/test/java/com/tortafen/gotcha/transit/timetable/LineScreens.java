package com.tortafen.gotcha.transit.timetable;

import static com.tortafen.gotcha.transit.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Waits for the app's AsyncTasks and follows the screens it starts (shared by the bus, coach and metro tests). */
final class LineScreens {
    private LineScreens() {}

    /** The next activity the app starts for itself, once its task has finished. */
    static Intent started() throws InterruptedException {
        Intent[] next = new Intent[1];
        idleUntil(() -> {
            Intent i;
            do i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (i != null && i.getComponent() == null);
            return (next[0] = i) != null;
        });
        return next[0];
    }

    /** Starts the activity that the app started next, which must be of the given class. */
    static <T extends Activity> T follow(Class<T> cls) throws InterruptedException {
        Intent intent = started();
        if (intent == null || !intent.getComponent().getClassName().equals(cls.getName()))
            throw new AssertionError("expected " + cls.getSimpleName() + " but started " + intent + " toast "
                    + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The text of a view id in each row of a list, as its adapter draws it. */
    static String column(ListView list, int id) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView t = adapter.getView(i, null, list).findViewById(id);
            sb.append(i == 0 ? "" : "|").append(t.getVisibility() == View.VISIBLE ? t.getText() : "");
        }
        return sb.toString();
    }

    static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, (ViewGroup) list), position, position);
    }
}
