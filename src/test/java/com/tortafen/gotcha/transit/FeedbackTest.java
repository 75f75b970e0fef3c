/*
 * Robolectric tests of FeedbackActivity against the local server, which keeps each request it gets
 * as a map of form fields in the list from standin.TransitServer.feedback(). One test opens the
 * screen from MainActivity's feedback button and trips the local checks. It then attaches photos
 * from the gallery and the camera, removes one and sends. The other test builds wrong-line and
 * wrong-stop reports from intent extras and walks through the email checks. The helpers type,
 * attach and send drive the widgets and dialogs, and waitUntil polls for work that ends after a
 * click returns.
 */
package com.tortafen.gotcha.transit;

import static com.tortafen.gotcha.transit.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import com.tortafen.gotcha.transit.timetable.FeedbackActivity;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** FeedbackActivity: a new-route suggestion (InsertNew) with photos, and wrong-line/stop reports (InsertFB). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * The list lives in the server and grows across tests, so each test notes its size before
     * sending and reads the entry at that index.
     */
    private final List<Map<String, String>> received = standin.TransitServer.feedback();

    @BeforeClass
    public static void server() {
        standin.TransitServer.start();
    }

    /**
     * Solid-colour JPEG bytes of a chosen size; their widths later show how the sent photos were
     * scaled.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps a photo box and picks the menu entry; gives the picker or camera request the screen made. */
    private static IntentForResult attach(Activity a, int id, int entry) {
        // Tapping the photo box opens a list dialog. These tests use entry 0 for the gallery, 1
        // for the camera and 2 for removal.
        a.findViewById(id).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Send, then confirm in the reminder dialog. */
    private static void send(Activity a) {
        a.findViewById(R.id.bottom_button_send).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newRouteSuggestionReachesTheServerWithPhotos() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_feedback).performClick();
        // The intent MainActivity started is handed to the builder, so the screen gets the extras
        // the button put in.
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class, AppStart.nextStartedInApp()).setup();
        FeedbackActivity screen = controller.get();
        assertEquals(app.getString(R.string.new_route_feedback_title), screen.getTitle().toString());
        int before = received.size();
        send(screen);
        // With no route name, sending stops at a toast.
        assertEquals(app.getString(R.string.new_route_hint_need_route_name), ShadowToast.getTextOfLatestToast());

        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(2);
        type(screen, R.id.editext_1_entry, "Harbour Line 9");
        type(screen, R.id.editext_2_entry, "Harbour Bus Co");
        type(screen, R.id.problem_comments, "Runs every 20 minutes");
        type(screen, R.id.problem_email, "rider.one@mail.example");

        // A photo from the gallery: a content Uri the picker hands back.
        IntentForResult pick = attach(screen, R.id.attched_photo_1, 0);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        byte[] gallery = jpeg(200, 120);
        // The content resolver serves the gallery JPEG for this Uri, which the screen opens after
        // the RESULT_OK.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(gallery));
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        ImageView photo1 = screen.findViewById(R.id.attched_photo_1);
        // The image appears only after the result is handled, so the test polls for it.
        waitUntil(() -> photo1.getDrawable() != null);

        // A photo from the camera, written where the screen asked.
        IntentForResult take = attach(screen, R.id.attched_photo_2, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
        // The camera request names an output file. The test writes the JPEG there and answers with
        // no data Intent, and the screen is expected to read the file.
        File shot = new File(((Uri) take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(jpeg(80, 60));
        }
        shadowOf(screen).receiveResult(take.intent, Activity.RESULT_OK, null);
        ImageView photo2 = screen.findViewById(R.id.attched_photo_2);
        waitUntil(() -> photo2.getDrawable() != null);

        // A third photo, then taken off again: it is not sent.
        shadowOf(screen).receiveResult(attach(screen, R.id.attched_photo_3, 0).intent, Activity.RESULT_OK, new Intent().setData(uri));
        ImageView photo3 = screen.findViewById(R.id.attched_photo_3);
        waitUntil(() -> photo3.getDrawable() != null);
        attach(screen, R.id.attched_photo_3, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(photo3.getDrawable());

        send(screen);
        // The screen finishes only after the server answers, so the test waits for that before
        // reading the toast.
        waitUntil(screen::isFinishing);
        assertEquals(app.getString(R.string.new_route_feedback_hint_success), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, received.size());
        Map<String, String> sent = received.get(before);
        assertEquals("InsertNew", sent.get("op"));
        assertEquals("Harbour Line 9", sent.get("Name"));
        assertEquals("Harbour Bus Co", sent.get("Company"));
        // Headline is expected to repeat the Company text.
        assertEquals("Harbour Bus Co", sent.get("Headline"));
        assertEquals("1103", sent.get("CategoryID"));
        assertEquals("Runs every 20 minutes", sent.get("Intro"));
        assertEquals("rider.one@mail.example", sent.get("Mail"));
        assertNull(sent.get("image3"));
        // Each photo is sent at half its size as Base64 JPEG.
        int widths = 0;
        for (String k : new String[] {"image1", "image2"}) {
            byte[] bytes = Base64.getMimeDecoder().decode(sent.get(k));
            widths += BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth();
        }
        // Each photo is sent at half width: 200 becomes 100 and 80 becomes 40, 140 together.
        assertEquals(100 + 40, widths);
        // The camera's files go when the screen closes.
        controller.destroy();
        // Destroying the screen removes the folder that held the camera's file.
        assertFalse(shot.getParentFile().exists());
    }

    private FeedbackActivity report(int type) {
        // ID 42, the name and category 1101 come back in the request as ID, Name and mCategoryID,
        // and the name also becomes the screen title.
        Intent intent = new Intent(app, FeedbackActivity.class).putExtra(FeedbackActivity.FEEDBACK_TYPE, type)
                .putExtra(FeedbackActivity.WRONG_ID, 42).putExtra(FeedbackActivity.WRONG_NAME, "Main Station")
                .putExtra(FeedbackActivity.CATEGORY_ID, 1101);
        return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    @Test
    public void wrongStopReportIsRefusedLocallyForABadEmailThenSent() throws Exception {
        String[] lineProblems = app.getResources().getStringArray(R.array.itemsOfWrongLineProblem);
        // A wrong-line report lists the wrong-line problems, in the same order.
        assertEquals(lineProblems[0], ((ListView) report(FeedbackActivity.TYPE_WRONG_LINE).findViewById(R.id.problem_list)).getAdapter().getItem(0));

        FeedbackActivity screen = report(FeedbackActivity.TYPE_WRONG_STOP);
        assertEquals("Main Station", screen.getTitle().toString());
        int before = received.size();
        send(screen);
        assertEquals(app.getString(R.string.wrong_report_hint_need_problem), ShadowToast.getTextOfLatestToast());
        ListView problems = screen.findViewById(R.id.problem_list);
        // Picking the second problem makes its text the Headline; byte_RorS is expected to be 1
        // for a stop report.
        problems.performItemClick(problems.getAdapter().getView(1, null, problems), 1, 1);
        send(screen);
        assertEquals(app.getString(R.string.wrong_report_hint_need_email), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.problem_email, "rider@@mail");
        send(screen);
        assertEquals(app.getString(R.string.wrong_report_hint_invalid_email), ShadowToast.getTextOfLatestToast());
        // The pause gives any request time to arrive. None did, so all three refusals stayed local
        // and the screen stayed open.
        Thread.sleep(300);
        assertEquals(before, received.size());
        assertFalse(screen.isFinishing());

        // Plus signs and hyphens in the local part and the domain are accepted.
        type(screen, R.id.problem_email, "rider-one+bus@mail-box.example");
        send(screen);
        waitUntil(screen::isFinishing);
        assertEquals(app.getString(R.string.wrong_report_hint_success), ShadowToast.getTextOfLatestToast());
        Map<String, String> sent = received.get(before);
        assertEquals("InsertFB", sent.get("op"));
        assertEquals("1", sent.get("byte_RorS"));
        assertEquals("42", sent.get("ID"));
        assertEquals("Main Station", sent.get("Name"));
        assertEquals(app.getResources().getStringArray(R.array.itemsOfWrongStopProblem)[1], sent.get("Headline"));
        assertEquals("1101", sent.get("mCategoryID"));
        assertEquals("rider-one+bus@mail-box.example", sent.get("Mail"));
        // A report sent without photos carries no image1.
        assertNull(sent.get("image1"));
    }
}
