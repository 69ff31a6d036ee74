/*
 * Exposes a React Native promise method that opens the Google account chooser and settles the
 * promise with the chosen account name. pickAccount stores the caller's promise in one shared
 * field and starts the chooser activity with a fixed request code. The listener registered in the
 * constructor matches that code in onActivityResult, settles the stored promise, then clears it.
 * Only one pending promise is held, so a second call before the first returns replaces it.
 */
package com.melbevan.drops.international.accounts;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.common.AccountPicker;

public class Accounts extends ReactContextBaseJavaModule {
    private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";
    private static final String E_PICKER_CANCELLED = "E_PICKER_CANCELLED";
    private static final String E_FAILED_TO_SHOW_PICKER = "E_FAILED_TO_SHOW_PICKER";
    /**
     * Tags the chooser request so onActivityResult ignores results that other code started with
     * other request codes.
     */
    private static final int REQUEST_CODE = 567;

    private Promise mPickerPromise;

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_CODE) {
                if (mPickerPromise != null) {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        mPickerPromise.reject(E_PICKER_CANCELLED, "Account picker was cancelled");
                    } else if (resultCode == Activity.RESULT_OK) {
                        // The chooser returns the picked account's name in the result intent under
                        // the AccountManager account-name key.
                        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        mPickerPromise.resolve(accountName);
                    }

                    // Cleared after handling so a later result with the same code finds null and
                    // does nothing.
                    mPickerPromise = null;
                }
            }
        }
    };

    public Accounts(ReactApplicationContext reactContext) {
        super(reactContext);

        // Add the listener for `onActivityResult`
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @Override
    public String getName() {
        return "Accounts";
    }

    @ReactMethod
    public void pickAccount(final Promise promise) {
        Activity currentActivity = getCurrentActivity();

        // Without an attached activity nothing can start the chooser, so the promise is rejected
        // at once and never stored.
        if (currentActivity == null) {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
            return;
        }

        // Store the promise to resolve/reject when picker returns data
        mPickerPromise = promise;

        try {
            // Limits the list to accounts of type com.google; the true argument asks the chooser
            // to prompt even when only one such account exists.
            final Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
            currentActivity.startActivityForResult(intent, REQUEST_CODE);
        } catch (Exception e) {
            // If building or starting the intent throws, the stored promise is rejected with the
            // exception and cleared, so no later result can settle it again.
            mPickerPromise.reject(E_FAILED_TO_SHOW_PICKER, e);
            mPickerPromise = null;
        }
    }
}
