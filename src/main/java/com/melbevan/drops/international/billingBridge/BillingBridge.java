/*
 * Wraps a Play Billing client as a React Native module so JavaScript can connect it to the billing
 * service. The client is built once in the constructor with a purchase listener and pending
 * purchases enabled. initialize starts the connection asynchronously. When setup finishes, it asks
 * the same client to show transactional in-app messages over whatever activity is current at that
 * moment.
 */
package com.melbevan.drops.international.billingBridge;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.List;

public class BillingBridge extends ReactContextBaseJavaModule {

    private BillingClient billingClient;

    private final ReactApplicationContext reactContext;

    public BillingBridge(ReactApplicationContext reactContext) {
        super(reactContext);


        this.reactContext = reactContext;

        // Built once per module instance; every initialize call reuses this same client and its
        // listener.
        this.billingClient = BillingClient.newBuilder(this.reactContext).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            }
        }).enablePendingPurchases().build();

    }

    @Override
    public String getName() {
        return "BillingBridge";
    }

    /**
     * Being both the module lifecycle override and a React method, this can run when the bridge
     * sets up the module and again whenever JavaScript calls it.
     */
    @Override
    @ReactMethod
    public void initialize() {

        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                // The activity is read when setup finishes, not when initialize was called,
                // because the connection completes later on a callback.
                Activity activity = getCurrentActivity();

                // With no activity attached, in-app messages are skipped for this connection.
                if (activity != null) {

                    // Only the transactional category is requested; the billing client decides
                    // whether any message of that kind applies to the user.
                    InAppMessageParams inAppMessageParams = InAppMessageParams.newBuilder().
                            addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL).build();

                    billingClient.showInAppMessages(activity, inAppMessageParams, new InAppMessageResponseListener() {
                        @Override
                        public void onInAppMessageResponse(@NonNull InAppMessageResult inAppMessageResult) {
                            if (inAppMessageResult.getResponseCode() != InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED) {
                                inAppMessageResult.getResponseCode();
                            }
                        }
                    });
                }

            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

    }


}
