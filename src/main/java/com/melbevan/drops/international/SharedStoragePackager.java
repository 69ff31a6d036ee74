/*
 * Registers native code with the React Native bridge: the package exposes one native module, a
 * SharedStorage built on the React application context, and no view managers.
 */
package com.melbevan.drops.international;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SharedStoragePackager implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No view managers to register
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new list and a new SharedStorage, so no module instance is shared
        // between calls.
        List<NativeModule> modules = new ArrayList<>();
        // Register the SharedStorage module
        modules.add(new SharedStorage(reactContext));
        return modules;
    }
}
