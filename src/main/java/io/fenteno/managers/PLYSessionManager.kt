/*
 * Tracks app sessions by counting started activities: a session opens on the first start and ends
 * when the count returns to zero, and startSDK also opens one when the SDK starts.
 * PLYPresentationManager writes the paywall counters, and sessionStorageToMap reads them together
 * with device, app and user data to build the built-in attributes.
 */
package io.fenteno.managers

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import io.fenteno.common.getDeviceType
import io.fenteno.ext.Fenteno
import io.fenteno.views.toISO8601
import java.util.Date
import java.util.Locale

/**
 * Sessions of the app (from the first started activity to the last stopped one) and the built-in
 * attributes derived from them, from the device and from the paywalls shown.
 */
object PLYSessionManager {

    /**
     * Only cleared here, when all activities have stopped.
     */
    var displayedStartedAt: Date? = null
    /**
     * These counters are not reset between sessions, so they cover the whole process.
     */
    var numberOfPresentationsDisplayed = 0
    var lastPresentationDisplayedAt: Date? = null
    var lastPresentationDisplayed: String? = null
    var lastPlacementDisplayed: String? = null

    private var sessionStartedAt: Date? = null
    private var startedActivities = 0

    /** Registered on the Application by Fenteno.Builder.build(). */
    val activityLifecycleCallback = object : Application.ActivityLifecycleCallbacks {
        /** The first activity joins the session that start() opened; after all stopped, a new one begins. */
        override fun onActivityStarted(activity: Activity) {
            // The count is compared before it is incremented, so only the step from 0 to 1 starts
            // a session.
            if (startedActivities++ == 0) startSDK()
        }

        override fun onActivityStopped(activity: Activity) {
            // The guard keeps the count from going negative when a stop arrives without a matching
            // start.
            if (startedActivities > 0 && --startedActivities == 0) {
                sessionStartedAt = null
                displayedStartedAt = null
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /** Opens a session when the SDK is used and none is running yet. */
    fun startSDK() {
        // Does nothing while a session runs, so configure and the first activity together count as
        // one session.
        if (sessionStartedAt == null) startSession()
    }

    private fun startSession() {
        sessionStartedAt = Date()
        // The stored session count grows by one for each session opened.
        PLYManager.storage.numberOfSessions++
    }

    /** The built-in attributes, "ply_" keys; absent values are null. */
    fun sessionStorageToMap(): Map<String, Any?> {
        val context = PLYManager.context
        val storage = PLYManager.storage
        // If the lookup fails or there is no context, the version and install date are null.
        val packageInfo = context?.runCatching { packageManager.getPackageInfo(packageName, 0) }?.getOrNull()
        // ply_identifiers_as_public_id is the vendor id when set, else the anonymous id.
        // ply_session_duration is in whole seconds (for example, 90500 ms gives 90) and is null
        // between sessions.
        return mapOf(
            "ply_sdk_version" to Fenteno.sdkVersion,
            "ply_app_technology" to Fenteno.appTechnology.name,
            "ply_bridge_version" to Fenteno.sdkBridgeVersion,
            "ply_os" to "Android",
            "ply_os_version" to Build.VERSION.RELEASE,
            "ply_device_type" to context?.let { getDeviceType(it) },
            "ply_language" to (Fenteno.language ?: Locale.getDefault()).toLanguageTag(),
            "ply_app_version" to packageInfo?.versionName,
            "ply_install_date" to packageInfo?.let { Date(it.firstInstallTime).toISO8601() },
            "ply_is_anonymous" to Fenteno.isAnonymous(),
            "ply_identifiers_as_public_id" to (storage.vendorUserId ?: storage.anonymousUserId),
            "ply_number_of_sessions" to storage.numberOfSessions,
            "ply_session_duration" to sessionStartedAt?.let { (Date().time - it.time) / 1000 },
            "ply_number_of_presentations_displayed" to numberOfPresentationsDisplayed,
            "ply_last_presentation_displayed_at" to lastPresentationDisplayedAt?.toISO8601(),
            "ply_last_presentation_displayed" to lastPresentationDisplayed,
            "ply_last_placement_displayed" to lastPlacementDisplayed
        )
    }
}
