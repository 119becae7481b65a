/*
 * Fetches a new admin promo code into the promo state, then closes the drawer; any exception is
 * reported instead.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.adminRegenPromo

internal suspend fun adminPanelRegeneratePromo(
    vm: AppViewModel, promo: MutableState<String>, drawer: MutableState<Boolean>,
) {
    try {
        promo.value = vm.api.adminRegenPromo()
        // Reached only when the request succeeds, so a failure leaves the drawer open.
        drawer.value = false
    } catch (e: Exception) {
        vm.reportError(e)
    }
}
