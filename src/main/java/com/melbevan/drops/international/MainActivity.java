/*
 * A ReactActivity whose only change is the name of the JavaScript root component it mounts when it
 * starts.
 */
package com.melbevan.drops.international;

import com.facebook.react.ReactActivity;

/**
 * The app's start on Android: the launcher opens it, and so does the streak widget's
 * dropsapp://widget link. It shows the React Native UI of the app's JavaScript, which is not in
 * this code: "Drops" is the name this activity assumes its root component is registered under.
 */
public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "Drops";
    }
}
