/*
 * Shows a plates screen whose top-bar title depends on whether a plate id is passed, and whose
 * back action calls vm.pop(). The body hands the same view model and id to PlatesPanel. A few
 * small helpers read or write the value of a MutableState.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.solvovel.app.data.PlateInfo

@Composable
fun PlatesScreen(vm: AppViewModel, plateId: Int?) {
    val lang = vm.language
    // The top-bar lambda reads plateId on every recomposition, so the title always matches the
    // current argument.
    Scaffold(
        topBar = {
            // Title texts in Kazakh, Russian and English
            ScreenTopBar(
                L(lang,
                  if (plateId == null) "Менің нөмірлерім" else "Нөмірлер",
                  if (plateId == null) "Мои номера" else "Номера",
                  if (plateId == null) "My plates" else "Plates"),
                { vm.pop() }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The content Box fills the space Scaffold leaves below the bar, so the panel never
            // sits under the title.
            PlatesPanel(vm, plateId)
        }
    }
}

/**
 * These helpers only unwrap or assign .value. A write through a setter notifies Compose readers of
 * that state, which then recompose.
 */
private fun platesPanelPlates(state: MutableState<List<PlateInfo>>): List<PlateInfo> = state.value
internal fun platesPanelPlateId(state: MutableState<Int?>): Int? = state.value
internal fun platesPanelFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setPlatesPanelFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun platesPanelFlagTwo(state: MutableState<Boolean>): Boolean = state.value
private fun setPlatesPanelFlagTwo(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
