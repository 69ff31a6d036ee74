package com.melbevan.drops.international;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DropsStreakWidget extends AppWidgetProvider {

    /**
     * Serializes the read-modify-write of the shared prefs between loadWidgetData and
     * updateStoredData within this process. Only these two methods take it.
     */
    private static final Object PREFS_LOCK = new Object();

    /**
     * Runs when the first instance is added. Exceptions are logged so none propagates out of the
     * receiver.
     */
    @Override
    public void onEnabled(Context context) {
        try {
            // Schedule midnight update when first widget is added
            scheduleMidnightUpdate(context);
        } catch (Exception e) {
            Log.e("DropsStreakWidget", "Error in onEnabled", e);
        }
    }

    /**
     * Runs when the last instance is removed, so no midnight alarm outlives the widgets.
     */
    @Override
    public void onDisabled(Context context) {
        try {
            // Cancel midnight update when last widget is removed
            cancelMidnightUpdate(context);
        } catch (Exception e) {
            Log.e("DropsStreakWidget", "Error in onDisabled", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            super.onReceive(context, intent);
            
            if (context == null || intent == null) {
                Log.w("DropsStreakWidget", "Null context or intent in onReceive");
                return;
            }

            String action = intent.getAction();
            // super.onReceive forwards to onUpdate only when the intent carries
            // EXTRA_APPWIDGET_IDS. The midnight alarm's intent carries none, so this branch looks
            // up every widget ID itself.
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
                // Regular widget update
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                if (appWidgetManager != null) {
                    ComponentName thisWidget = new ComponentName(context, DropsStreakWidget.class);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                    for (int appWidgetId : appWidgetIds) {
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                    }
                    // Reschedule the next update
                    scheduleMidnightUpdate(context);
                }
            } else if (Intent.ACTION_DATE_CHANGED.equals(action) || 
                      Intent.ACTION_TIME_CHANGED.equals(action) ||
                      Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                // System time/date/timezone changed, trigger immediate update
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                if (appWidgetManager != null) {
                    ComponentName thisWidget = new ComponentName(context, DropsStreakWidget.class);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                    for (int appWidgetId : appWidgetIds) {
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                    }
                    // Reschedule midnight update after time change
                    scheduleMidnightUpdate(context);
                }
            }
        } catch (Exception e) {
            Log.e("DropsStreakWidget", "Error in onReceive", e);
        }
    }

    /**
     * Each refresh re-arms the midnight alarm, replacing any pending one.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            // Update all widgets
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
            // Schedule the next midnight update
            scheduleMidnightUpdate(context);
        } catch (Exception e) {
            Log.e("DropsStreakWidget", "Error in onUpdate", e);
        }
    }

    private void scheduleMidnightUpdate(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                Log.w("DropsStreakWidget", "AlarmManager not available");
                return;
            }
            
            // Create intent for midnight update
            Intent intent = new Intent(context, DropsStreakWidget.class);
            // The alarm reuses ACTION_APPWIDGET_UPDATE so it lands in the first branch of
            // onReceive, which refreshes all widgets and arms the next alarm. Each alarm fires
            // once, so every refresh path must reschedule.
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            // Request code 1001 and this component/action must stay identical in
            // cancelMidnightUpdate, or the cancel lookup finds nothing. FLAG_UPDATE_CURRENT reuses
            // the same PendingIntent, so rescheduling replaces the pending alarm rather than
            // adding one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                1001, // Unique request code
                intent,
                flags
            );

            // Calculate next midnight
            Calendar calendar = Calendar.getInstance();
            // Next local midnight: at 23:30 this yields 00:00 thirty minutes later, and at exactly
            // 00:00:00 it yields the midnight 24 hours later, never the current instant.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.DAY_OF_YEAR, 1); // Tomorrow at midnight
            
            long nextMidnight = calendar.getTimeInMillis();
            
            // setExactAndAllowWhileIdle throws SecurityException when exact alarms are not
            // permitted. RTC_WAKEUP uses wall-clock time, which is why time and timezone changes
            // reschedule in onReceive.
            try {
                // Use setExact for more precise timing at midnight
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    nextMidnight,
                    pendingIntent
                );
            } catch (SecurityException e) {
                // SCHEDULE_EXACT_ALARM permission not granted, fall back to inexact
                try {
                    // The inexact alarm may fire some time after midnight. Until it does, the
                    // widget keeps showing the previous day's state.
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        nextMidnight,
                        pendingIntent
                    );
                } catch (Exception fallbackError) {
                    Log.e("DropsStreakWidget", "Failed to set fallback alarm", fallbackError);
                }
            } catch (Exception e) {
                Log.e("DropsStreakWidget", "Failed to schedule alarm", e);
            }
        } catch (Exception e) {
            Log.e("DropsStreakWidget", "Error in scheduleMidnightUpdate", e);
        }
    }

    private void cancelMidnightUpdate(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;
            
            // Create intent for canceling
            Intent intent = new Intent(context, DropsStreakWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            
            // Only look up an existing pending intent, don't create a new one
            int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
            
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, for example when
            // none was scheduled or it was already canceled.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                1001, // Same request code used for scheduling
                intent,
                flags
            );

            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel(); // Also cancel the pending intent itself
                Log.d("DropsStreakWidget", "Midnight update canceled");
            }
        } catch (Exception e) {
            Log.e("DropsStreakWidget", "Error canceling midnight update", e);
        }
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            if (context == null || appWidgetManager == null) {
                Log.w("DropsStreakWidget", "Null context or AppWidgetManager");
                return;
            }

            WidgetData widgetData = loadWidgetData(context);
            if (widgetData == null) {
                Log.w("DropsStreakWidget", "Failed to load widget data, using defaults");
                widgetData = WidgetData.getDefault();
            }

            StreakStatus status = calculateCurrentStatus(widgetData);
            if (status == null) {
                Log.w("DropsStreakWidget", "Failed to calculate status, showing error state");
                showErrorState(context, appWidgetManager, appWidgetId);
                return;
            }

            // Update stored data if automatic rescue was applied or streak is broken
            if (status.rescuesUsed > 0 || !status.hasStreak) {
                // Persist before rendering so consumed rescues and a broken streak are saved. This
                // also runs on every update while the streak is 0, because hasStreak is false
                // then.
                updateStoredData(context, status);
            }

            // A status with hasStreak true but 0 days, possible from the rescue branches, still
            // renders the no-streak state below.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.drops_streak_widget);

            // Update UI based on status
            if (status.hasStreak && status.currentStreakDays > 0) {
                // Valid streak exists - show appropriate state
                if (!status.hasPlayedToday) {
                    // Streak exists but practice needed today
                    updateTimeToPracticeState(views, status.currentStreakDays, context);
                } else {
                    // Streak active and practiced today
                    updatePracticeDoneState(views, status.currentStreakDays, context);
                }
            } else {
                // No valid streak - streak is broken or 0
                updateNoStreakState(views, context);
            }

            try {
                // Set click intent - deep link for widget streak
                Intent launchIntent = new Intent(Intent.ACTION_VIEW, 
                    Uri.parse("dropsapp://widget?platform=android&source=streak"));
                
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                
                // Request code 0 with FLAG_UPDATE_CURRENT gives all widget instances one shared
                // launch PendingIntent for the same deep link.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, 
                    launchIntent, flags);
                views.setOnClickPendingIntent(R.id.widget_container, pendingIntent);
            } catch (Exception pendingIntentError) {
                Log.w("DropsStreakWidget", "Failed to set click intent", pendingIntentError);
                // Continue without click intent
            }

            appWidgetManager.updateAppWidget(appWidgetId, views);
            Log.d("DropsStreakWidget", "Widget " + appWidgetId + " updated successfully");

        } catch (Exception e) {
            Log.e("DropsStreakWidget", "Failed to update widget " + appWidgetId, e);
            // A failure here falls back to the error layout for this widget only. Other IDs in the
            // caller's loop still update.
            showErrorState(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Builds a fresh layout, so views not set here keep the layout's defaults.
     */
    private static void showErrorState(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (context == null || appWidgetManager == null) return;
        
        try {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.drops_streak_widget);
            views.setTextViewText(R.id.streak_counter, "?");
            views.setTextViewText(R.id.streak_message, "Error loading data");
            views.setImageViewResource(R.id.background_gradient, R.drawable.no_streak_bg);
            views.setImageViewResource(R.id.flame_icon, R.drawable.flame_active);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            Log.e("DropsStreakWidget", "Failed to show error state", e);
        }
    }

    /**
     * Values parsed from the app's streak JSON, plus the widget's own updateTime stamp.
     */
    private static class WidgetData {
        final int streakDays;
        final boolean hasPlayedToday;
        final int availableRescues;
        final long updateTime;
        final boolean isNoExtensionTestActive;

        private WidgetData(int streakDays, boolean hasPlayedToday, int availableRescues, 
                          long updateTime, boolean isNoExtensionTestActive) {
            this.streakDays = streakDays;
            this.hasPlayedToday = hasPlayedToday;
            this.availableRescues = availableRescues;
            this.updateTime = updateTime;
            this.isNoExtensionTestActive = isNoExtensionTestActive;
        }

        /**
         * Zero streak stamped now, so calculateCurrentStatus treats it as updated today with no
         * streak.
         */
        static WidgetData getDefault() {
            return new WidgetData(0, false, 0, System.currentTimeMillis(), false);
        }
    }

    /**
     * Returns a WidgetData on every path, using defaults for a missing context, missing prefs,
     * empty or unparsable JSON. It also writes lastAppData and updateTime, which is why it holds
     * PREFS_LOCK.
     */
    private static WidgetData loadWidgetData(Context context) {
        synchronized (PREFS_LOCK) {
            try {
                if (context == null) {
                    Log.w("DropsStreakWidget", "Context is null in loadWidgetData");
                    return WidgetData.getDefault();
                }

                SharedPreferences prefs = context.getSharedPreferences("com.melbevan.drops.DATA", Context.MODE_PRIVATE);
                if (prefs == null) {
                    Log.w("DropsStreakWidget", "SharedPreferences is null");
                    return WidgetData.getDefault();
                }
                
                // "appData" falls back to "{}" and "lastAppData" to "", so the very first read
                // always counts as a change and stamps updateTime.
                String jsonString = prefs.getString("appData", "{}");
                String lastData = prefs.getString("lastAppData", "");
                // updateTime records when the widget first saw the current appData string, not
                // when the app wrote it. Any change to the JSON, compared as a string, restamps it
                // with the current time.
                long updateTime = prefs.getLong("updateTime", System.currentTimeMillis());

                // Only update timestamp if data actually changed
                if (!jsonString.equals(lastData)) {
                    updateTime = System.currentTimeMillis();
                    try {
                        prefs.edit()
                            .putString("lastAppData", jsonString)
                            .putLong("updateTime", updateTime)
                            .apply();
                    } catch (Exception e) {
                        Log.w("DropsStreakWidget", "Failed to update timestamp", e);
                    }
                }

                if (jsonString.trim().isEmpty()) {
                    Log.d("DropsStreakWidget", "Empty JSON data, using defaults");
                    return WidgetData.getDefault();
                }

                try {
                    JSONObject data = new JSONObject(jsonString);
                    // A missing currentStreak reads as -1, which calculateCurrentStatus clamps to
                    // 0.
                    return new WidgetData(
                        data.optInt("currentStreak", -1),
                        data.optBoolean("isTodayActive", false),
                        data.optInt("availableRescues", 0),
                        updateTime,
                        data.optBoolean("isNoExtensionTestActive", false)
                    );
                } catch (JSONException e) {
                    Log.e("DropsStreakWidget", "Error parsing JSON: " + jsonString, e);
                    return WidgetData.getDefault();
                }
            } catch (Exception e) {
                Log.e("DropsStreakWidget", "Unexpected error in loadWidgetData", e);
                return WidgetData.getDefault();
            }
        }
    }

    /**
     * Result of applying missed days and rescues to WidgetData. remainingRescues is what gets
     * written back as availableRescues.
     */
    private static class StreakStatus {
        final boolean hasStreak;
        final boolean hasPlayedToday;
        final int currentStreakDays;
        final int rescuesUsed;
        final int remainingRescues;
        final boolean isNoExtensionTestActive;

        private StreakStatus(boolean hasStreak, boolean hasPlayedToday, int currentStreakDays,
                           int rescuesUsed, int remainingRescues, boolean isNoExtensionTestActive) {
            this.hasStreak = hasStreak;
            this.hasPlayedToday = hasPlayedToday;
            this.currentStreakDays = currentStreakDays;
            this.rescuesUsed = rescuesUsed;
            this.remainingRescues = remainingRescues;
            this.isNoExtensionTestActive = isNoExtensionTestActive;
        }
    }

    /**
     * Returns null only for null data or an exception, and the caller then shows the error state.
     * The Calendar passed to the helpers has its time overwritten by each call.
     */
    private static StreakStatus calculateCurrentStatus(WidgetData data) {
        try {
            if (data == null) {
                Log.w("DropsStreakWidget", "WidgetData is null in calculateCurrentStatus");
                return null;
            }

            Calendar cal = Calendar.getInstance();
            Date today = new Date();
            // updateTime is the stamp written by loadWidgetData when the app data changes, or by
            // updateStoredData after a rescue or a break, so the gap counts days not yet covered.
            Date updateDate = new Date(data.updateTime);
            
            // Check if data was updated today
            boolean updatedToday = isSameDay(cal, updateDate, today);
            
            // Use the streak days directly from stored data
            int streakDays = Math.max(0, data.streakDays);
            
            if (!updatedToday) {
                // Calculate days between last update and today
                int daysSinceUpdate = getDaysBetween(cal, updateDate, today);
                
                // Sanity check: if daysSinceUpdate is unreasonably large, something is wrong
                if (daysSinceUpdate < 0 || daysSinceUpdate > 365) {
                    // A negative gap (clock set back) or one over a year breaks the streak. Unlike
                    // the too-many-missed-days branch, it keeps availableRescues unchanged.
                    Log.w("DropsStreakWidget", "Unreasonable days since update: " + daysSinceUpdate);
                    return new StreakStatus(false, false, 0, 0, data.availableRescues, data.isNoExtensionTestActive);
                }
                
                // Handle the case where user played yesterday and hasPlayedToday was true
                // This means: played yesterday, missed today = can continue streak today
                // We should NOT apply rescue for missing today if they played yesterday
                if (daysSinceUpdate == 1 && data.hasPlayedToday) {
                    // Played yesterday, missed today (so far) = can still continue streak today
                    // No rescue needed yet since today isn't over
                    return new StreakStatus(true, false, streakDays, 0, data.availableRescues, data.isNoExtensionTestActive);
                }
                
                // Handle rescue logic for multiple missed days
                // Only count days AFTER the grace day (excluding the first missed day if they played yesterday)
                int missedDays = Math.max(0, daysSinceUpdate - 1); // -1 because they might still play today
                
                // Example: updated 3 days ago with 2 rescues gives 3 <= 3, so missedDays is 2, a
                // 10-day streak becomes 12 (stays 10 under the no-extension test) and 0 rescues
                // remain. Updated 4 days ago with 2 rescues breaks the streak and also zeroes the
                // stored rescues. A one-day gap without hasPlayedToday gives missedDays 0 and
                // keeps the streak as is.
                if (daysSinceUpdate <= data.availableRescues + 1) { // +1 to include today
                    // Can recover all missed days
                    // Streak is not extended while the no-extension test is active
                    int newStreak = data.isNoExtensionTestActive ? streakDays : streakDays + missedDays;
                    int rescuesLeft = Math.max(0, data.availableRescues - missedDays);
                    // rescuesUsed can be 0 here. updateAppWidget only persists this result when it
                    // is above 0.
                    return new StreakStatus(true, false, newStreak, missedDays, rescuesLeft, data.isNoExtensionTestActive);
                } else {
                    // Too many missed days, streak is broken
                    return new StreakStatus(false, false, 0, 0, 0, data.isNoExtensionTestActive);
                }
            } else {
                // Data updated today, no changes needed
                return new StreakStatus(streakDays > 0, data.hasPlayedToday, streakDays, 0, 
                    data.availableRescues, data.isNoExtensionTestActive);
            }
        } catch (Exception e) {
            Log.e("DropsStreakWidget", "Error calculating current status", e);
            return null;
        }
    }

    /**
     * Writes the outcome back into appData. lastAppData is set to the same string so the next
     * loadWidgetData does not treat this write as new app data and restamp updateTime.
     */
    private static void updateStoredData(Context context, StreakStatus status) {
        synchronized (PREFS_LOCK) {
            try {
                if (context == null || status == null) {
                    Log.w("DropsStreakWidget", "Null context or status in updateStoredData");
                    return;
                }

                SharedPreferences prefs = context.getSharedPreferences("com.melbevan.drops.DATA", Context.MODE_PRIVATE);
                if (prefs == null) {
                    Log.w("DropsStreakWidget", "SharedPreferences is null in updateStoredData");
                    return;
                }

                String jsonString = prefs.getString("appData", "{}");
                if (jsonString == null) {
                    jsonString = "{}";
                }

                try {
                    JSONObject data = new JSONObject(jsonString);
                    boolean needsUpdate = false;
                    
                    // Update rescues if they were consumed or streak was broken
                    if (!status.hasStreak || status.rescuesUsed > 0) {
                        // The broken-streak branch stores 0 rescues, and the out-of-range branch
                        // stores the unchanged count.
                        data.put("availableRescues", Math.max(0, status.remainingRescues));
                        needsUpdate = true;
                    }
                    
                    // Break streak if it didn't survive
                    if (!status.hasStreak) {
                        data.put("currentStreak", 0);
                        data.put("isTodayActive", false);
                        
                        // Clear streak data immediately and update timestamp
                        long currentTime = System.currentTimeMillis();
                        // A broken streak restamps updateTime, so later reads see data updated
                        // today and skip the gap calculation.
                        SharedPreferences.Editor editor = prefs.edit();
                        if (editor != null) {
                            editor.putString("appData", data.toString())
                                  .putString("lastAppData", data.toString())
                                  .putLong("updateTime", currentTime)
                                  .apply();
                        }
                        return; // Early return since we've already saved
                    }
                    
                    // After the broken-streak return above, needsUpdate is true only when rescues
                    // were consumed.
                    if (needsUpdate) {
                        // Store the rescued streak
                        data.put("currentStreak", Math.max(0, status.currentStreakDays));
                        data.put("isTodayActive", false);
                        // Save updated data and restamp updateTime to yesterday: the rescue covers
                        // the days up to yesterday, so the next refresh measures only days missed
                        // after them instead of charging the same gap again to the reduced rescue
                        // count, and today stays the grace day.
                        Calendar coveredUntil = Calendar.getInstance();
                        coveredUntil.add(Calendar.DAY_OF_YEAR, -1);
                        SharedPreferences.Editor editor = prefs.edit();
                        if (editor != null) {
                            editor.putString("appData", data.toString())
                                  .putString("lastAppData", data.toString())
                                  .putLong("updateTime", coveredUntil.getTimeInMillis())
                                  .apply();
                        }
                    }
                } catch (JSONException e) {
                    Log.e("DropsStreakWidget", "Error updating stored data JSON", e);
                }
            } catch (Exception e) {
                Log.e("DropsStreakWidget", "Unexpected error in updateStoredData", e);
            }
        }
    }

    /**
     * Compares calendar days in the default time zone, so 23:59 and 00:01 the next morning are
     * different days. Overwrites the time held by cal.
     */
    private static boolean isSameDay(Calendar cal, Date date1, Date date2) {
        try {
            if (cal == null || date1 == null || date2 == null) return false;
            cal.setTime(date1);
            int dayOfYear1 = cal.get(Calendar.DAY_OF_YEAR);
            int year1 = cal.get(Calendar.YEAR);
            
            cal.setTime(date2);
            int dayOfYear2 = cal.get(Calendar.DAY_OF_YEAR);
            int year2 = cal.get(Calendar.YEAR);
            
            return dayOfYear1 == dayOfYear2 && year1 == year2;
        } catch (Exception e) {
            Log.e("DropsStreakWidget", "Error in isSameDay", e);
            return false;
        }
    }

    /**
     * Counts midnights between the two dates in the default time zone: 22:00 one day to 08:00 two
     * days later gives 2. The result is negative when date1 is later. 1000*60*60*24 = 86,400,000
     * fits in an int.
     */
    private static int getDaysBetween(Calendar cal, Date date1, Date date2) {
        try {
            if (cal == null || date1 == null || date2 == null) return 0;
            
            // Get dates at midnight for accurate day calculation
            cal.setTime(date1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long time1 = cal.getTimeInMillis();
            
            cal.setTime(date2);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long time2 = cal.getTimeInMillis();
            
            long diffMillis = time2 - time1;
            // Midnight to midnight spans 23 or 25 hours across a daylight-saving change, so the
            // span is rounded to whole days rather than truncated.
            return (int) Math.round(diffMillis / (double) (1000 * 60 * 60 * 24));
        } catch (Exception e) {
            Log.e("DropsStreakWidget", "Error in getDaysBetween", e);
            return 0;
        }
    }

    private static void updateNoStreakState(RemoteViews views, Context context) {
        if (views == null || context == null) return;
        
        try {
            // Set actual text values
            views.setTextViewText(R.id.streak_counter, "0");
            views.setTextViewText(R.id.streak_message, context.getString(R.string.widget_streak_no_streak));
            
            // Apply styling - use no streak background
            views.setImageViewResource(R.id.background_gradient, R.drawable.no_streak_bg);
            views.setImageViewResource(R.id.flame_icon, R.drawable.flame_active); // Always colored flame
            views.setImageViewResource(R.id.character_illustration, R.drawable.character_no_streak);

            views.setTextViewTextSize(R.id.streak_counter, android.util.TypedValue.COMPLEX_UNIT_SP, getCounterFontSize(0));
            
            // Set text color based on state - use inactive color for no streak
            views.setTextColor(R.id.streak_counter, context.getColor(R.color.widget_counter_color_inactive));
        } catch (Exception e) {
            Log.e("DropsStreakWidget", "Error in updateNoStreakState", e);
        }
    }

    private static void updateTimeToPracticeState(RemoteViews views, int streakDays, Context context) {
        if (views == null || context == null) return;
        
        try {
            // Set actual text values
            views.setTextViewText(R.id.streak_counter, String.valueOf(Math.max(0, streakDays)));
            views.setTextViewText(R.id.streak_message, context.getString(R.string.widget_streak_no_practice));
            
            // Apply styling - use different background for needs practice state
            views.setImageViewResource(R.id.background_gradient, R.drawable.streak_no_practice_bg);
            views.setImageViewResource(R.id.character_illustration, R.drawable.character_practice);
            views.setImageViewResource(R.id.flame_icon, R.drawable.flame_active); // Always colored flame
            views.setTextViewTextSize(R.id.streak_counter, android.util.TypedValue.COMPLEX_UNIT_SP, getCounterFontSize(streakDays));
            
            // Set text color based on state
            views.setTextColor(R.id.streak_counter, context.getColor(R.color.widget_text_color));
        } catch (Exception e) {
            Log.e("DropsStreakWidget", "Error in updateTimeToPracticeState", e);
        }
    }

    private static void updatePracticeDoneState(RemoteViews views, int streakDays, Context context) {
        if (views == null || context == null) return;
        
        try {
            // Set actual text values
            views.setTextViewText(R.id.streak_counter, String.valueOf(Math.max(0, streakDays)));
            views.setTextViewText(R.id.streak_message, context.getString(R.string.widget_streak_practice_done));
            
            // Apply styling
            views.setImageViewResource(R.id.background_gradient, R.drawable.streak_practice_bg);
            views.setImageViewResource(R.id.flame_icon, R.drawable.flame_active); // Always colored flame
            // Set different character for successful practice state
            views.setImageViewResource(R.id.character_illustration, R.drawable.character_completed);
            views.setTextViewTextSize(R.id.streak_counter, android.util.TypedValue.COMPLEX_UNIT_SP, getCounterFontSize(streakDays));
            
            // Set text color based on state
            views.setTextColor(R.id.streak_counter, context.getColor(R.color.widget_text_color));
        } catch (Exception e) {
            Log.e("DropsStreakWidget", "Error in updatePracticeDoneState", e);
        }
    }


    /**
     * Counters above 999 drop from 40sp to 28sp: 999 stays 40, while 1000 becomes 28.
     */
    private static float getCounterFontSize(int streakDays) {
        // Dynamic font scaling for large numbers
        if (streakDays <= 999) {
            return 40f;    // Default size for up to 3 digits
        } else {
            return 28f;    // Scaled down for 4+ digits
        }
    }
}
