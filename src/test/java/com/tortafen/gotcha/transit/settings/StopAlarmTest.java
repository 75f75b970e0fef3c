package com.tortafen.gotcha.transit.settings;

import static com.tortafen.gotcha.transit.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.tortafen.gotcha.transit.EbusAlarmActivity;
import com.tortafen.gotcha.transit.EbusAlarmService;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.util.EbusAlarmDBHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;
import com.tortafen.gotcha.transit.widget.MinSecPicker;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Stop-arrival reminders: the settings screen, the list screen and the alarm service. */
@RunWith(RobolectricTestRunner.class)
public class StopAlarmTest {
    /**
     * The Robolectric application serves as the context for the database helper and for the alarm
     * and notification services. Its shadow also records every activity and service that is
     * started or stopped, and the tests read those records.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs once before any test in the class, because every test here reads routes or live
     * arrivals from this server.
     */
    @BeforeClass
    public static void server() throws Exception {
        standin.TransitServer.start();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the intent that satisfies the
     * condition has to be kept rather than fetched again. The one-element array is how the lambda
     * hands that intent back, since a lambda cannot assign a local variable.
     */
    private Intent awaitStarted() throws Exception {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Checking the component first makes a wrong navigation fail here with the class names shown,
     * rather than later with a bad cast or a missing view. setup() moves the Activity through
     * create, start and resume before returning it.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * A time window takes two calls, start first and then end. Idling the main looper after the
     * positive button lets the screen show the next dialog (the end picker or an error) before the
     * caller asks for the latest one.
     */
    private static void setTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a value into one wheel of the picker and moves the focus on, as a user does. */
    private static void typeIn(ViewGroup wheel, int value, View next) {
        // The cast requires the wheel's first child to be its text input.
        EditText input = (EditText) wheel.getChildAt(0);
        input.requestFocus();
        input.setText(String.valueOf(value));
        next.requestFocus();
    }

    @Test
    public void addingReminderFromStopScreenStoresItAndSchedulesTheAlarm() throws Exception {
        // A bare Activity only acts as the caller for showBusStopInfo. The stop screen it opens is
        // collected by awaitStarted on the next line.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Macro.showBusStopInfo(home, 1101, 1004, "古亭國小", "中正區", false, null);
        Activity stop = open(com.tortafen.gotcha.transit.timetable.BusStopInfoActivity.class, awaitStarted());
        // Clicking menu item 12 of the stop screen has to start StopAlarmSettingsActivity, which
        // open checks.
        shadowOf(stop).clickMenuItem(12);
        StopAlarmSettingsActivity settings = open(StopAlarmSettingsActivity.class, awaitStarted());
        assertEquals("新增到站提醒：古亭國小", settings.getTitle().toString());
        View routes = settings.findViewById(R.id.alarm_settings_multichoice_selector);
        TextView summary = routes.findViewById(R.id.list_summary);
        // The route summary is filled only after the routes arrive from the server. Waiting here
        // keeps the choice dialog from opening with no items.
        waitUntil(() -> summary.getText().length() > 0);

        // routes with live information at the stop: check both
        routes.performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = choice.getListView();
        assertEquals(2, items.getCount());
        // Of the two listed routes, the one already named in the summary counts as checked, so the
        // test clicks the other one. For example, if item 0 equals the summary text, position 1 is
        // clicked, which leaves both routes checked.
        items.performItemClick(null, summary.getText().toString().equals(items.getItemAtPosition(0)) ? 1 : 0, 0);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(summary.getText().toString().contains("綠1") && summary.getText().toString().contains("藍5"));

        // remind time 12 min 30 s in the picker
        MinSecPicker picker = settings.findViewById(R.id.TimePicker01);
        // Children 0 and 2 of the picker are the minute and second wheels. Each call moves focus
        // to the other wheel's input. 12 min and 30 s give 12 × 60 + 30 = 750 seconds, the
        // remindTime asserted below.
        typeIn((ViewGroup) picker.getChildAt(0), 12, ((ViewGroup) picker.getChildAt(2)).getChildAt(0));
        typeIn((ViewGroup) picker.getChildAt(2), 30, ((ViewGroup) picker.getChildAt(0)).getChildAt(0));

        // a window ending before it starts shows its error and starts over
        ListView list = settings.findViewById(R.id.alarm_settings_list);
        // Row 0 of the options list opens the start and end pickers for the time window.
        list.performItemClick(list.getChildAt(0), 0, 0);
        setTime(10, 0);
        // 10:00 followed by 9:00 ends the window before it starts, which is the case that brings
        // up the error dialog.
        setTime(9, 0);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("時段錯誤", shadowOf(error).getTitle().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the error is dismissed, picking begins again with a start picker. 00:00 to 23:59
        // covers the whole day.
        setTime(0, 0);
        setTime(23, 59);
        assertEquals("00:00 - 23:59", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        list.performItemClick(list.getChildAt(2), 2, 0); // vibrate off
        // Row 1 opens the system ringtone picker for a result instead of a dialog.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent ring = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, ring.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // This hands a picked tone back as if the picker had returned it, and the saved row must
        // then carry the same URI.
        shadowOf(settings).receiveResult(ring, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

        settings.findViewById(R.id.bottom_button_setting).performClick();
        assertEquals("已新增到站提醒", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());

        EbusAlarmDBHelper db = new EbusAlarmDBHelper(app);
        // One row is stored for each checked route, so two routes give two rows.
        assertEquals(2, count(db.getAll()));
        // In this test's database the first row inserted has id 1. isVibrate is 0 because of the
        // click on row 2, and repeatDays keeps its every-day value "1234567" because no days were
        // changed.
        EbusAlarmDBHelper.DBData saved = db.getDataByRowID(1);
        db.close();
        assertEquals(1004, saved.stopID);
        assertEquals(750, saved.remindTime);
        assertEquals(0, saved.isVibrate);
        assertEquals("1234567", saved.repeatDays);
        assertEquals(tone.toString(), saved.ringUri);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Each stored row gets its own alarm, repeating once a day, and every alarm's
        // PendingIntent targets EbusAlarmService.
        assertEquals(2, alarms.size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).getIntervalMs());
        assertEquals(EbusAlarmService.class.getName(), shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    /** Stores a reminder as the settings screen does (all day, every day) and schedules its alarm. */
    private long addReminder(int route, String name, int stop, int remind) {
        // startTime stays at its DBData default and is also passed to addEbusAlarm as the alarm
        // time. Times are minutes of the day, so endTime 23 × 60 + 59 = 1439 is the last minute of
        // the day.
        EbusAlarmDBHelper.DBData d = new EbusAlarmDBHelper.DBData();
        d.routeID = route;
        d.routeName = name;
        d.stopID = stop;
        d.stopName = "站" + stop;
        d.remindTime = remind;
        d.repeatDays = "1234567";
        d.endTime = 23 * 60 + 59;
        d.isVibrate = d.isTurnOn = 1;
        EbusAlarmDBHelper db = new EbusAlarmDBHelper(app);
        // The row id returned here is both what addEbusAlarm is given and the key that trigger
        // looks for in the alarm intent's data.
        long row = db.insert(d);
        db.close();
        Macro.addEbusAlarm(app, row, d.startTime);
        return row;
    }

    /** Minute of the day at which the alarm of that row goes off; -1 when it has none. */
    private static int trigger(ShadowAlarmManager alarms, long row) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getData().toString().equals("ebus://" + row)) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(a.getTriggerAtMs());
                return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
            }
        }
        return -1;
    }

    /**
     * The cursor is closed once it has been counted, so callers can pass a query result straight
     * in.
     */
    private static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    private Notification posted(NotificationManager nm) throws Exception {
        // This waits for exactly one notification, so a leftover or duplicate notification makes
        // the wait fail instead of returning the wrong one.
        waitUntil(() -> shadowOf(nm).size() == 1);
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /** Answers the alarm dialog that the service started with one of its buttons. */
    private void answer(int button) throws Exception {
        // The service starts EbusAlarmActivity, which shows the dialog. Its message has to begin
        // with the route name and estimated arrival, and clicking either button must end with the
        // Activity finishing.
        EbusAlarmActivity alert = open(EbusAlarmActivity.class, awaitStarted());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("藍5 約"));
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.isFinishing());
    }

    @Test
    public void serviceRemindsWhenTheBusIsDueAndNotForTodayKeepsItQuiet() throws Exception {
        // the stand-in computes live arrivals from its timetable and its clock, set to a day-time hour of today:
        // take a stop of 藍5 whose bus is due within an hour
        System.setProperty("standin.now", java.time.LocalDate.now(java.time.ZoneId.of("Asia/Taipei")) + "T10:00");
        try {
            remindWhenDue();
        } finally {
            System.clearProperty("standin.now");
        }
    }

    private void remindWhenDue() throws Exception {
        // This walks the forward stops of route 102 and takes the first one whose arrival time is
        // over 60 and at most 3599. The stop == 0 check in the loop condition ends the scan at the
        // first match, and 0 left at the end means no stop qualified.
        JSONArray stops = new WebSearch(app).getEBusInfoByRoute(102).getJSONObject(0).getJSONArray("e_stop_forward");
        int stop = 0;
        for (int i = 0; i < stops.length() && stop == 0; i++) {
            int time = stops.getJSONObject(i).getInt("time");
            if (time > 60 && time <= 3599) stop = stops.getJSONObject(i).getInt("id");
        }
        assertTrue(stop != 0);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A remindTime of 3599 means any bus with a time up to 3599 is within the reminder's
        // range, so the chosen stop is due.
        addReminder(102, "藍5", stop, 3599);

        // the daily alarm starts the service
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing the alarm sends its PendingIntent, and the shadow application records that as a
        // started service. Robolectric does not run that service by itself, so the controller is
        // built from that intent and given start id 1.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        ServiceController<EbusAlarmService> service = Robolectric.buildService(EbusAlarmService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = posted(nm);
        assertEquals(R.drawable.icon_statusbar_ebus, n.icon);
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        // The text ends with the stop name "站" + stop, because that is the name addReminder
        // stored.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("藍5 約\\d+分鐘後到達站" + stop));

        // "remind later": the next check reminds again
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, shadowOf(nm).size());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        posted(nm);

        // "not for today": the service filters the reminder out and, with nothing left, stops itself
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, shadowOf(nm).size());
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, shadowOf(nm).size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void listShowsRemindersWithTheirSwitchesAndMasterSwitchStopsTheService() throws Exception {
        // Remind times of 61 s and 300 s show as "2分鐘" and "5分鐘", so seconds are rounded up to
        // whole minutes.
        addReminder(103, "棕9", 1010, 61);
        long first = addReminder(101, "綠1", 1001, 300);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        StopAlarmListActivity screen = Robolectric.buildActivity(StopAlarmListActivity.class).setup().get();
        ListView list = screen.getListView();
        assertEquals(2, list.getCount());
        // Row views are only read after the main looper has idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Stop 站1010 sorts ahead of 站1001 when names are descending, so the 綠1 row is at position
        // 1.
        View row = list.getChildAt(1); // stop names descending
        assertEquals("綠1", ((TextView) row.findViewById(android.R.id.title)).getText().toString());
        assertEquals("5分鐘", ((TextView) row.findViewById(android.R.id.hint)).getText().toString());
        assertEquals("2分鐘", ((TextView) list.getChildAt(0).findViewById(android.R.id.hint)).getText().toString());

        // master switch off: saved and the service stopped; a service started while off stops itself
        View master = screen.findViewById(R.id.ebus_remind_enabler);
        CheckBox masterBox = master.findViewById(android.R.id.checkbox);
        assertTrue(masterBox.isChecked());
        // Clicking the container, not the checkbox, toggles the master switch. It must save the
        // setting, change the summary and stop the service.
        screen.findViewById(R.id.ebus_remind_enabler_container).performClick();
        assertFalse(Macro.isEbusAlarmEnabled(app));
        assertEquals("關閉", ((TextView) master.findViewById(android.R.id.summary)).getText().toString());
        assertEquals(EbusAlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A service started while the master switch is off, whether by an intent or by a
        // null-intent restart, stops itself.
        EbusAlarmService stopped = Robolectric.buildService(EbusAlarmService.class, new Intent()).create().startCommand(0, 1).get();
        assertTrue(shadowOf(stopped).isStoppedBySelf());
        EbusAlarmService restarted = Robolectric.buildService(EbusAlarmService.class).create().get();
        restarted.onStartCommand(null, 0, 1); // the system's restart of the sticky service
        assertTrue(shadowOf(restarted).isStoppedBySelf());
        // and on again: started, with its hint
        screen.findViewById(R.id.ebus_remind_enabler_container).performClick();
        assertTrue(Macro.isEbusAlarmEnabled(app));
        assertEquals(EbusAlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // per-row switch: stored off, service restarted
        ((CheckBox) row.findViewById(android.R.id.checkbox)).performClick();
        EbusAlarmDBHelper db = new EbusAlarmDBHelper(app);
        assertEquals(0, db.getDataByRowID((int) first).isTurnOn);
        db.close();
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNotNull(shadowOf(app).getNextStartedService());

        // edit: the settings screen for that row in edit mode; a new window moves that row's alarm
        list.performItemClick(row, 1, 1);
        StopAlarmSettingsActivity edit = open(StopAlarmSettingsActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals("設定到站提醒：站1001", edit.getTitle().toString());
        Spinner spinner = edit.findViewById(R.id.alarm_settings_spinner);
        waitUntil(() -> spinner.getCount() > 0);
        assertEquals("綠1", spinner.getSelectedItem());
        ListView options = edit.findViewById(R.id.alarm_settings_list);
        options.performItemClick(options.getChildAt(0), 0, 0);
        // The new window of 06:30 to 08:00 moves this row's alarm to minute 390. The other
        // reminder, inserted just before it, keeps its alarm at minute 0.
        setTime(6, 30);
        setTime(8, 0);
        edit.findViewById(R.id.bottom_button_setting).performClick();
        assertEquals("已更新到站提醒", ShadowToast.getTextOfLatestToast());
        assertEquals(6 * 60 + 30, trigger(alarms, first));
        assertEquals(0, trigger(alarms, first - 1));

        // delete from the context menu: the row goes and its alarm is cancelled
        list.showContextMenuForChild(row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(-1, trigger(alarms, first));

        // clear all from the options menu
        shadowOf(screen).clickMenuItem(18);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getCount());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void serviceTakesEnabledRemindersOfTodayInsideTheirWindow() {
        // Three rows share the window 08:00 to 09:00: on for days 1, 3 and 5; on for every day;
        // off for every day. The same DBData is changed between inserts, so the counts rely on
        // each insert storing the values it had at that moment.
        EbusAlarmDBHelper db = new EbusAlarmDBHelper(app);
        EbusAlarmDBHelper.DBData d = new EbusAlarmDBHelper.DBData();
        d.startTime = 8 * 60;
        d.endTime = 9 * 60;
        d.isTurnOn = 1;
        d.repeatDays = "135";
        db.insert(d);
        d.repeatDays = "1234567";
        db.insert(d);
        d.isTurnOn = 0;
        db.insert(d);
        // Day 3 at 480 matches both rows that are on. Day 2 at 540 matches only the every-day row,
        // which shows the window end is inclusive. Minute 541 and minute 479 both fall outside the
        // window.
        assertEquals(2, count(db.getMatchecAlarms(3, 8 * 60)));
        assertEquals(1, count(db.getMatchecAlarms(2, 9 * 60)));
        assertEquals(0, count(db.getMatchecAlarms(2, 9 * 60 + 1)));
        assertEquals(0, count(db.getMatchecAlarms(5, 7 * 60 + 59)));
        db.close();
    }
}
