/*
 * Shared helpers of the SDK. Its coroutines run in one scope on the default dispatcher under a
 * supervisor job, with a handler that logs uncaught exceptions through PLYLogger. getDeviceType
 * classifies the device, using isTV first. plyString reads string resources in Fenteno.language
 * through a separately configured context, and getActivity walks a Context's wrappers to find an
 * Activity.
 */
package io.fenteno.common

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import androidx.annotation.StringRes
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Logs what a coroutine of the SDK throws and leaves uncaught, instead of crashing the host app.
 */
val coroutinesExceptionHandler = CoroutineExceptionHandler { _, throwable ->
    PLYLogger.e("Uncaught error in Fenteno: ${throwable.message}", throwable)
}

/**
 * The SDK's own scope, independent of any view. A failing job does not cancel the others.
 */
val fentenoScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + coroutinesExceptionHandler)

/**
 * The safe cast gives null when the service is missing, and null never equals the TV mode, so such
 * devices are not treated as TV.
 */
fun Context.isTV(): Boolean =
    (getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

/**
 * "TV", "tablet" (smallest width of 600dp or more) or "phone".
 */
fun getDeviceType(context: Context): String = when {
    context.isTV() -> "TV"
    // smallestScreenWidthDp is the shorter screen side and does not change with rotation: 600
    // gives "tablet", 599 gives "phone".
    context.resources.configuration.smallestScreenWidthDp >= 600 -> "tablet"
    else -> "phone"
}

/**
 * An SDK string in Fenteno.language when it is set, else in the device's language.
 */
fun Context.plyString(@StringRes id: Int): String {
    val locale = Fenteno.language ?: return getString(id)
    // The configuration is copied so the app's own resources keep their locale; each call builds a
    // new configuration context.
    val configuration = Configuration(resources.configuration).apply { setLocale(locale) }
    return createConfigurationContext(configuration).getString(id)
}

/**
 * The activity behind [context], unwrapping ContextWrappers; null when there is none.
 */
fun getActivity(context: Context?): Activity? {
    var current = context
    // An Activity is itself a ContextWrapper, so it is checked before unwrapping. A
    // ContextThemeWrapper around an Activity is unwrapped once and yields the Activity, while a
    // null context or an Application's base context ends the loop with null.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
