/*
 * A React Native module that stores the JSON string JavaScript passes it under one key of a
 * private preferences file, then redraws every placed streak widget from it. The write finishes
 * before any redraw starts, so each widget reads the new string.
 */
package com.melbevan.drops.international;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Exposed to JS as "SharedStorage": the app hands the streak widget its data through it.
 */
public class SharedStorage extends ReactContextBaseJavaModule {

    public SharedStorage(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SharedStorage";
    }

    /**
     * Stores the app's streak JSON where DropsStreakWidget.loadWidgetData reads it, then redraws
     * every streak widget at once. The widget restamps updateTime itself when the string changes.
     */
    @ReactMethod
    public void set(String json) {
        Context context = getReactApplicationContext();
        // The file name and key must be the ones DropsStreakWidget reads. commit blocks until the
        // write is done, which is what lets the redraws below see the new value.
        context.getSharedPreferences("com.melbevan.drops.DATA", Context.MODE_PRIVATE)
                .edit()
                .putString("appData", json)
                .commit();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Without a widget manager the JSON is still stored; only the redraw is skipped.
        if (appWidgetManager == null) {
            return;
        }
        // These are the ids of every placed instance of this widget provider. With none placed the
        // array is empty and nothing is redrawn.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, DropsStreakWidget.class));
        for (int appWidgetId : appWidgetIds) {
            DropsStreakWidget.updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
