/*
 * Toggles a plate's pin on click by launching a server request in the given scope, then updating
 * the shared pinned state.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState

import com.solvovel.app.data.PlateInfo
import com.solvovel.app.data.platePin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PlatePinAction(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val on: Boolean,
    private val pl: PlateInfo,
    private val pinned: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Id 0 clears the pin; the local state only changes once the request succeeds
            runCatching {
                vm.api.platePin(if (on) 0 else pl.id)
            }.onSuccess {
                // Here on means the plate is pinned now, so success sets pinned to null; otherwise
                // pinned becomes this plate's id.
                pinned.value = if (on) null else pl.id
            }
        }
    }
}
