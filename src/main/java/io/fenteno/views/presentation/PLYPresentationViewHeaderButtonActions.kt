package io.fenteno.views.presentation

import io.fenteno.common.start
import io.fenteno.models.HeaderButton

internal suspend fun runHeaderButtonActions(headerButton: HeaderButton) {
    // Actions start in list order, each with a null argument.
    headerButton.actions().forEach { action ->
        action.start(null)
    }
}
