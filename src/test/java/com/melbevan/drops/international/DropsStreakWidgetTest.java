/*
 * Robolectric tests for the streak widget, driven through the shared preferences the widget reads
 * (appData, lastAppData, updateTime) and through the shadowed AppWidgetManager and AlarmManager.
 * stored() seeds the data as if it were last refreshed some days ago. widget() adds a new widget
 * so the provider draws it, and the text and image helpers read back what the RemoteViews show.
 * The cases cover the practice-done, practice-needed and no-streak states, the error layout,
 * rescues for missed days, a daylight-saving gap, and the midnight alarm and date change that
 * refresh every widget.
 */
package com.melbevan.drops.international;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class DropsStreakWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager awm = AppWidgetManager.getInstance(app);
    /**
     * Shadow of the app's AlarmManager, used to inspect, fire and count scheduled alarms.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    /**
     * Mode 0 is MODE_PRIVATE. The tests seed and read the widget's data through this file.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.melbevan.drops.DATA", 0);
    /**
     * Captured at construction so restoreZone can undo the daylight-saving test's setDefault.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // TimeZone.setDefault is JVM-wide; without restoring it, later tests would count days in
        // the custom zone.
        TimeZone.setDefault(zone);
    }

    /** App data as the widget last saw it, stamped the given number of days ago. */
    private void stored(String json, int daysAgo) {
        // Goes back daysAgo calendar days in the default zone and keeps the current time of day.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -daysAgo);
        // Both appData and lastAppData get the same JSON, and commit writes synchronously, so the
        // data is in place before the widget reads it.
        prefs.edit().putString("appData", json).putString("lastAppData", json)
                .putLong("updateTime", cal.getTimeInMillis()).commit();
    }

    /** Adds a widget the way the launcher does: the system calls onUpdate for it. */
    private View widget() {
        // Each call adds another widget id and returns the view drawn for it.
        return shadowOf(awm).getViewFor(shadowOf(awm).createWidget(DropsStreakWidget.class, R.layout.drops_streak_widget));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int image(View v, int id) {
        // Compares the resource ids the drawables were created from, not their pixels.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void assertShows(View v, String counter, int message, int background, int character, int color) {
        assertEquals(counter, text(v, R.id.streak_counter));
        assertEquals(app.getString(message), text(v, R.id.streak_message));
        assertEquals(background, image(v, R.id.background_gradient));
        // The flame icon is flame_active in every state this helper checks.
        assertEquals(R.drawable.flame_active, image(v, R.id.flame_icon));
        assertEquals(character, image(v, R.id.character_illustration));
        assertEquals(app.getColor(color), ((TextView) v.findViewById(R.id.streak_counter)).getCurrentTextColor());
    }

    @Test
    public void widgetShowsPracticeDoneStreakAndOpensTheApp() {
        stored("{currentStreak:5,isTodayActive:true}", 0);
        View v = widget();
        assertShows(v, "5", R.string.widget_streak_practice_done, R.drawable.streak_practice_bg,
                R.drawable.character_completed, R.color.widget_text_color);

        // A click on the container must start an activity whose data is the widget deep link.
        v.findViewById(R.id.widget_container).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("dropsapp://widget?platform=android&source=streak", opened.getDataString());
        // Resolves through the package manager, which succeeds whether the intent names
        // MainActivity directly or matches its filter.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
    }

    @Test
    public void practiceNeededNoStreakAndErrorStates() {
        // No isTodayActive: a live streak not yet practiced today shows the practice-needed state.
        stored("{currentStreak:3}", 0);
        int id = shadowOf(awm).createWidget(DropsStreakWidget.class, R.layout.drops_streak_widget);
        View v = shadowOf(awm).getViewFor(id);
        assertShows(v, "3", R.string.widget_streak_no_practice, R.drawable.streak_no_practice_bg,
                R.drawable.character_practice, R.color.widget_text_color);

        // With the stored data gone, the widget shows a zero streak in the inactive counter color.
        prefs.edit().clear().commit();
        // Calls onUpdate directly to redraw the existing id; v reflects that id's latest
        // RemoteViews.
        new DropsStreakWidget().onUpdate(app, awm, new int[] {id});
        assertShows(v, "0", R.string.widget_streak_no_streak, R.drawable.no_streak_bg,
                R.drawable.character_no_streak, R.color.widget_counter_color_inactive);

        // A failed update falls back to the error layout for that widget.
        AppWidgetManager failing = spy(awm);
        // The first updateAppWidget throws and the second runs for real, so the error layout is
        // what gets drawn.
        doThrow(new IllegalStateException("host gone")).doCallRealMethod()
                .when(failing).updateAppWidget(anyInt(), any(RemoteViews.class));
        DropsStreakWidget.updateAppWidget(app, failing, id);
        assertEquals("?", text(v, R.id.streak_counter));
        assertEquals("Error loading data", text(v, R.id.streak_message));
        assertEquals(R.drawable.no_streak_bg, image(v, R.id.background_gradient));
    }

    @Test
    public void rescuesCoverMissedDaysAndHoldUntilTheNextGap() throws Exception {
        // Stamped three days ago, so two days are missed in between and the two rescues cover
        // both: 10 + 2 = 12.
        stored("{currentStreak:10,availableRescues:2}", 3);
        assertEquals("12", text(widget(), R.id.streak_counter));
        // The rescued streak and the spent rescues are written back to appData.
        JSONObject saved = new JSONObject(prefs.getString("appData", ""));
        assertEquals(12, saved.getInt("currentStreak"));
        assertEquals(0, saved.getInt("availableRescues"));
        // A second refresh the same day keeps the rescued streak (it used to break it to 0).
        assertEquals("12", text(widget(), R.id.streak_counter));
        // The rescue covers the days up to yesterday only: one more missed day breaks the streak.
        prefs.edit().putLong("updateTime", prefs.getLong("updateTime", 0) - 86_400_000L).commit();
        // Moving updateTime back one more day leaves three missed days and no rescues, so the
        // streak drops to 0.
        assertEquals("0", text(widget(), R.id.streak_counter));

        // Under the no-extension test the rescue keeps the streak without adding the missed days.
        stored("{currentStreak:10,availableRescues:2,isNoExtensionTestActive:true}", 3);
        // Both rescues are spent but the missed days are not added, so 10 stays 10.
        assertEquals("10", text(widget(), R.id.streak_counter));
    }

    @Test
    public void tooManyMissedDaysBreakTheStreak() throws Exception {
        // Four days ago means three missed days against two rescues, so both the streak and the
        // rescues become 0.
        stored("{currentStreak:10,availableRescues:2}", 4);
        assertEquals("0", text(widget(), R.id.streak_counter));
        JSONObject saved = new JSONObject(prefs.getString("appData", ""));
        assertEquals(0, saved.getInt("currentStreak"));
        assertEquals(0, saved.getInt("availableRescues"));
    }

    @Test
    public void gapAcrossDaylightSavingCountsCalendarDays() {
        // A zone whose summer time began at 02:00 yesterday: midnight two days ago to midnight
        // today is 47 hours, still two calendar days (one missed day, no rescue left).
        Calendar yesterday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The dates are taken in UTC, so the switch day is yesterday whatever the previous default
        // zone was.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The end date is 150 days ahead, so summer time is still on today.
        end.add(Calendar.DAY_OF_YEAR, 150);
        // Raw offset 0. A day-of-week of 0 makes startDay and endDay exact dates, 7_200_000 ms is
        // 02:00, and the default one-hour saving applies.
        TimeZone.setDefault(new SimpleTimeZone(0, "DST-Test",
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH), 0, 7_200_000,
                end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 0, 7_200_000));
        // Two days back with no rescues. Dividing the 47-hour gap by 24 would give 1 day and keep
        // the streak, so the 0 shows the widget counts calendar days.
        stored("{currentStreak:5}", 2);
        assertEquals("0", text(widget(), R.id.streak_counter));
    }

    @Test
    public void midnightAlarmArmedOnEnableAndUpdateCancelledOnDisable() {
        DropsStreakWidget provider = new DropsStreakWidget();
        // onEnabled arms the first alarm for the next local midnight.
        provider.onEnabled(app);
        ScheduledAlarm armed = alarms.peekNextScheduledAlarm();
        // The next local midnight in the default zone; the armed alarm must match it to the
        // millisecond.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertEquals(midnight.getTimeInMillis(), armed.getTriggerAtMs());
        // onDisabled must cancel the same request code, 1001, which is checked below with
        // FLAG_NO_CREATE.
        assertEquals(1001, shadowOf(armed.operation).getRequestCode());

        // The alarm refreshes every widget and arms the next one.
        View v = widget();
        stored("{currentStreak:7,isTodayActive:true}", 0);
        // Firing the alarm sends its broadcast, and idling the main looper delivers it to the
        // provider.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7", text(v, R.id.streak_counter));
        // Exactly one alarm remains: the fired one is gone and the next is armed, not duplicated.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // So does a date change.
        stored("{currentStreak:8,isTodayActive:true}", 0);
        // ACTION_DATE_CHANGED also refreshes the widgets; the broadcast is delivered when the
        // looper is idled.
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("8", text(v, R.id.streak_counter));

        provider.onDisabled(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        Intent intent = new Intent(app, DropsStreakWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // FLAG_NO_CREATE returns null only when no matching PendingIntent exists, so the alarm's
        // intent was cancelled too.
        assertNull(PendingIntent.getBroadcast(app, 1001, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));

        // Without exact-alarm permission an update still arms an (inexact) alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // An update with no widget ids still arms the alarm, and the trigger time is the same
        // midnight.
        provider.onUpdate(app, awm, new int[0]);
        assertEquals(midnight.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
