/*
 * Registers the NativeUtils module with React Native: each createNativeModules call builds a new
 * NativeUtils instance bound to the given context, and no view managers are supplied.
 */
package com.melbevan.drops.international.nativeUtils;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class NativeUtilsPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {

        List<NativeModule> modules = new ArrayList<>();
        modules.add(new NativeUtils(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {

        // Empty because this package adds no native UI components.
        return new ArrayList<>();
    }
}
