/*
 * Checks the home-screen clock widget under Robolectric: each test starts with a store stub and
 * one added widget, then saves a style or a setting and reads back what the widget drew. saveStyle
 * writes the JSON style under the widget-properties key plus the id, and the digit helpers read
 * the view the shadow AppWidgetManager holds for that id, so each read sees the latest update. The
 * tests cover per-digit colours and type styles in 24- and 12-hour time, the older stored colours,
 * the minute alarm and its removal, the activity a tap starts, and the minute service.
 */
package com.dalviza.materialclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.dalviza.materialclock.utility.UpdateClockWidgetService;
import com.dalviza.materialclock.widget_providers.ClockWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A fresh id per test, set in addWidget before any test body runs.
     */
    private int widgetId;

    @Before
    public void addWidget() throws Exception {
        TestHost.install(new IInAppBillingService.Stub());
        widgetId = TestHost.addWidget();
    }

    private void saveStyle(String json) {
        // The key is the properties prefix with the id appended; commit writes before it returns,
        // so the next update reads the new style.
        TestHost.widgetPrefs().edit()
                .putString(C.SharedPrefKeys.INSTANCE.getWIDGET_PROPERTIES() + widgetId, json).commit();
    }

    private TextView digit(int position) {
        // position 0 to 3 indexes getDigitViewIds; the view is fetched again on each call, so it
        // reflects the latest update.
        return shadowOf(TestHost.widgets()).getViewFor(widgetId).findViewById(ClockWidget.Companion.getDigitViewIds()[position]);
    }

    private String shownTime() {
        StringBuilder time = new StringBuilder();
        // The four digits joined, so 9:31 in 24-hour time reads "0931".
        for (int i = 0; i < 4; i++) time.append(digit(i).getText());
        return time.toString();
    }

    private int background(int position) {
        return ((ColorDrawable) digit(position).getBackground()).getColor();
    }

    private int typeface(int position) {
        int style = Typeface.NORMAL;
        // Styles of every StyleSpan over the first character are ORed, so a bold span (1) and an
        // italic span (2) give 3, BOLD_ITALIC; no span leaves NORMAL.
        for (StyleSpan span : ((Spanned) digit(position).getText()).getSpans(0, 1, StyleSpan.class)) style |= span.getStyle();
        return style;
    }

    private void assertShowsTime(String pattern) {
        // The time is formatted both before and after the update and either counts, so a minute
        // turning over in between does not fail: before 0959, drawn at 10:00 as 1000, which equals
        // after.
        String before = new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
        ClockWidget.Companion.updateAppWidget(app, TestHost.widgets(), widgetId);
        String after = new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
        String shown = shownTime();
        assertTrue(shown + " is not " + before, shown.equals(before) || shown.equals(after));
    }

    @Test
    public void theWidgetShowsTheTimeWithEachDigitInItsStyle() {
        // Per-digit colours reach only the first two digits; the rest take the single colours.
        saveStyle("{\"backgroundColor\":\"#1A237E\",\"foregroundColor\":\"#E8EAF6\","
                + "\"foregroundColors\":[\"#C62828\",\"#EF6C00\"],\"backgroundColors\":[\"#FFFFFF\",\"#000000\",\"#FDD835\"],"
                + "\"boldDigits\":[true,true,false,false],\"italicDigits\":[false,true,false,true]}");
        // The system setting decides the hour format: at 13:05, "24" gives 1305 with HH and "12"
        // gives 0105 with hh.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertShowsTime("HHmm");
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertShowsTime("hhmm");

        // Once drawn, the loading view is hidden.
        assertEquals(View.GONE, shadowOf(TestHost.widgets()).getViewFor(widgetId).findViewById(R.id.loading_view).getVisibility());
        // Text colours: the two foregroundColors entries cover digits 0 and 1, and digits 2 and 3
        // take foregroundColor E8EAF6.
        int[] text = {0xffc62828, 0xffef6c00, 0xffe8eaf6, 0xffe8eaf6};
        // Backgrounds: the three backgroundColors entries cover digits 0 to 2, and only digit 3
        // takes backgroundColor 1A237E.
        int[] background = {0xffffffff, 0xff000000, 0xfffdd835, 0xff1a237e};
        // From the bold and italic arrays: digit 1 is true in both, giving BOLD_ITALIC; digit 3 is
        // italic only; digit 2 is neither.
        int[] typefaces = {Typeface.BOLD, Typeface.BOLD_ITALIC, Typeface.NORMAL, Typeface.ITALIC};
        for (int i = 0; i < 4; i++) {
            assertEquals("digit " + i, text[i], digit(i).getCurrentTextColor());
            assertEquals("digit " + i, background[i], background(i));
            assertEquals("digit " + i, typefaces[i], typeface(i));
        }
    }

    @Test
    public void aWidgetSavedInTheOlderFormStillDraws() {
        // The older form stores each colour as an int under its own key with the id appended, and
        // has no JSON style.
        TestHost.widgetPrefs().edit()
                .putInt(C.SharedPrefKeys.INSTANCE.getFOREGROUND_COLOR() + widgetId, 0xffffeb3b)
                .putInt(C.SharedPrefKeys.INSTANCE.getBACKGROUND_COLOR() + widgetId, 0xffb71c1c).commit();
        ClockWidget.Companion.updateAppWidget(app, TestHost.widgets(), widgetId);
        for (int i = 0; i < 4; i++) {
            assertEquals(0xffffeb3b, digit(i).getCurrentTextColor());
            assertEquals(0xffb71c1c, background(i));
            // Such a widget draws every digit bold in the stored colours.
            assertEquals(Typeface.BOLD, typeface(i));
        }
    }

    @Test
    public void aMinuteAlarmRefreshesEveryWidgetUntilTheLastIsDisabled() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Adding the widget in addWidget already scheduled exactly one alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, tick.getType());
        // A non-waking RTC alarm that repeats every 60000 ms, one minute.
        assertEquals(60000, tick.getIntervalMs());

        // The style is saved after the first draw, so the new background can only come from the
        // alarm's redraw.
        saveStyle("{\"backgroundColor\":\"#006064\",\"foregroundColor\":\"#E0F7FA\"}");
        alarms.fireAlarm(tick);
        // Firing the alarm queues its work on the main looper; idling runs it before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xff006064, background(0));

        // The disabled broadcast, sent to ClockWidget, must cancel the minute alarm, leaving none
        // scheduled.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, ClockWidget.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aTapOpensWhatTheSettingsChose() {
        // Each row pairs a tap key with a piece that Intent.toUri(0) must contain for the started
        // activity.
        String[][] expected = {
                {C.WidgetTapIntentKeys.INSTANCE.getSTART_ALARM_CLOCK(), "action=" + AlarmClock.ACTION_SHOW_ALARMS},
                {C.WidgetTapIntentKeys.INSTANCE.getCREATE_NEW_ALARM(), "action=" + AlarmClock.ACTION_SET_ALARM},
                {C.WidgetTapIntentKeys.INSTANCE.getSTART_CALENDAR(), "category=" + Intent.CATEGORY_APP_CALENDAR},
                {C.WidgetTapIntentKeys.INSTANCE.getNEW_CALENDAR_REMINDER(), "type=vnd.android.cursor.item/event"},
                {C.WidgetTapIntentKeys.INSTANCE.getSTART_CONFIGURE_ACTIVITY(),
                        "component=" + app.getPackageName() + "/.activities.ClockWidgetConfigureActivity;"},
        };
        Intent started = null;
        for (String[] tap : expected) {
            TestHost.widgetPrefs().edit()
                    .putString(C.SharedPrefKeys.INSTANCE.getWIDGET_TAP_STARTS(), tap[0]).commit();
            // Called with both nulls, and the click below shows it still redraws this widget with
            // the new tap key.
            ClockWidget.Companion.updateAppWidgets(app, null, null);
            // Clicking the clock layout fires the pending intent the last update set, and
            // Robolectric records the activity it starts.
            shadowOf(TestHost.widgets()).getViewFor(widgetId).findViewById(R.id.clock_layout).performClick();
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertTrue(started.toUri(0), started.toUri(0).contains(tap[1]));
            // Every tap activity is started outside an activity, so each needs
            // FLAG_ACTIVITY_NEW_TASK.
            assertTrue(tap[0], (started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        // The configure screen, last, is told which widget to edit.
        assertEquals(widgetId, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void theMinuteServiceRefreshesWidgetsAndRestartsAtTheNextMinute() {
        saveStyle("{\"backgroundColor\":\"#B71C1C\",\"foregroundColor\":\"#FFEB3B\"}");
        // startCommand redraws at once, so the background is checked right after it with no looper
        // idling.
        Robolectric.buildService(UpdateClockWidgetService.class).create().startCommand(0, 1);
        assertEquals(0xffb71c1c, background(0));
        // Nothing is restarted straight away; the restart waits on the main looper.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // 61 seconds reach the next minute from any point in the current one, whether 0.1 s or a
        // full 60 s away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateClockWidgetService.class.getName(), restart.getComponent().getClassName());
    }
}
