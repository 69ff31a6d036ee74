package io.fenteno.views.presentation

import io.fenteno.ext.State
import io.fenteno.managers.PLYStoreManager

/**
 * Sets the store state back to Empty.
 */
internal fun resetStoreState() {
    PLYStoreManager.updateState(State.Empty)
}
