/*
 * Publishes a fixed set of app and build settings to JavaScript as constants of the module named
 * Flags. getConstants builds a new map with literal values on each call, so JavaScript sees the
 * values compiled into this class rather than ones read at run time.
 */
package com.melbevan.drops.international.flags;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

public class Flags extends ReactContextBaseJavaModule {

    @Override
    public String getName() {
        return "Flags";
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("APP", "lang_it");
        // Debug and snapshot are both fixed to false, so JavaScript sees these values whichever
        // build variant runs.
        constants.put("IS_DEBUG", false);
        constants.put("IS_SNAPSHOT", false);
        constants.put("APPLICATION_ID", "com.melbevan.drops.learn.learning.speak.language.italian.words");
        constants.put("SECRET", "YOUR_SECRET_HERE");
        constants.put("APP_IN_CHINA_APP_ID", "");
        constants.put("APP_IN_CHINA_APP_SECRET", "");
        constants.put("APP_STORE_NAME", "GooglePlay");

        return constants;
    }

    public Flags(ReactApplicationContext reactContext) {
        super(reactContext);
    }
}
