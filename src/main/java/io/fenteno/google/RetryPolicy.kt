/*
 * Schedules retries for connecting to Google Play Billing and for running billing tasks.
 * connectionRetryPolicy runs a block on the main dispatcher after a fixed wait, counting attempts
 * in a shared counter until the limit is reached. The counter only starts over when
 * resetConnectionRetryPolicyCounter sets it back to 1. taskExecutionRetryPolicy runs a task at
 * once when the client is ready. Otherwise it starts a connection and runs the task after a fixed
 * wait.
 */
package io.fenteno.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener

import io.fenteno.ext.PLYLogger

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object RetryPolicy {
    private const val MAX_RETRY = 5
    private const val BASE_DELAY_MILLIS = 1000L
    private const val TASK_DELAY_MILLIS = 2000L

    /**
     * Starts at 1 so the first attempt reads 1, and the same count is shared by all callers.
     */
    var retryCounter = AtomicInteger(1)

    fun resetConnectionRetryPolicyCounter() {
        retryCounter.set(1)
        PLYLogger.d("[RetryPolicy] Connection retry counter reset to 1.")
    }

    fun connectionRetryPolicy(block: () -> Unit) {
        CoroutineScope(Job() + Dispatchers.Main).launch {
            // getAndIncrement reads and bumps in one atomic step, so concurrent calls get distinct
            // numbers. Attempts 1 to 5 run the block, and the sixth call returns without running
            // it.
            val currentRetryAttempt = retryCounter.getAndIncrement()

            if (currentRetryAttempt > MAX_RETRY) {
                PLYLogger.e("[GooglePlay] Maximum connection retry attempts reached. Stopping.")
                return@launch
            }

            // The wait is the same 1000 ms for every attempt and does not grow with the attempt
            // number.
            val delayMillis = BASE_DELAY_MILLIS

            PLYLogger.d("[GooglePlay] Connection retry attempt: $currentRetryAttempt. Waiting for $delayMillis ms.")
            delay(delayMillis)
            block()
        }
    }

    internal fun taskExecutionRetryPolicy(
        billingClient: BillingClient,
        listener: BillingClientStateListener,
        scope: CoroutineScope,
        task: () -> Unit
    ) {
        scope.launch {
            if (billingClient.isReady) {
                task.invoke()
            } else {
                billingClient.startConnection(listener)
                // The task runs after 2000 ms whether or not the connection has finished.
                delay(TASK_DELAY_MILLIS)
                task.invoke()
            }
        }
    }
}
