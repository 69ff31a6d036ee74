/*
 * Keeps one ReactNativeHost for the Application's lifetime and returns it to whoever asks, so
 * React Native's instance manager is built at most once. The host turns developer support off,
 * names index as the JavaScript entry module, and lists the five native packages whose modules
 * JavaScript can call.
 */
package com.melbevan.drops.international;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.melbevan.drops.international.accounts.AccountsPackage;
import com.melbevan.drops.international.billingBridge.BillingBridgePackage;
import com.melbevan.drops.international.flags.FlagsPackage;
import com.melbevan.drops.international.nativeUtils.NativeUtilsPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The app's Application: its React Native host registers the app's native module packages.
 * The host builds its ReactInstanceManager (and loads React Native's native libraries) only when
 * first asked for it, not at start-up.
 */
public class MainApplication extends Application implements ReactApplication {

    /**
     * Created along with the Application; getReactNativeHost always returns this same instance.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With false, the host uses no developer support such as the dev server or dev menu.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Each package's createNativeModules is called with the React context to build its
            // modules; the example drives this same list through reflection.
            return Arrays.<ReactPackage>asList(
                    new AccountsPackage(),
                    new BillingBridgePackage(),
                    new FlagsPackage(),
                    new NativeUtilsPackage(),
                    new SharedStoragePackager());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
