/*
 * Shows a user's plates. PlatesPanel fetches them once per userId in a launched effect and stores
 * the plates, the pinned id and the mine flag in remembered state. Rendering reads only that
 * state: a loader first, then an empty message or one PlatesItemContent card per plate, each given the shared
 * scope, view model and onOpen.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solvovel.app.data.PlateInfo
import com.solvovel.app.data.plateList

// The composable PlatesPanel loads the plate list into state, then shows either
// a loading indicator, an empty-state message, or the scrollable list of plates.
@Composable
fun PlatesPanel(vm: AppViewModel, userId: Int?, onOpen: ((PlateInfo) -> Unit)? = null) {
    val lang = vm.language
    val scope = rememberCoroutineScope()
    val plates = remember { mutableStateOf<List<PlateInfo>>(emptyList()) }
    val pinned = remember { mutableStateOf<Int?>(null) }
    // Starts true, so a failed fetch still shows the longer empty-state message.
    val mine = remember { mutableStateOf(true) }
    val loading = remember { mutableStateOf(true) }

    // Reruns when userId changes; loading is not set back to true, so the old list stays until the
    // new result arrives.
    LaunchedEffect(userId) {
        // On failure the list empties (no other user's plates stay) and the error is reported.
        runCatching { vm.api.plateList(userId) }
            .onSuccess { r -> plates.value = r.plates; pinned.value = r.pinnedId; mine.value = r.mine }
            .onFailure { plates.value = emptyList(); pinned.value = null; vm.reportError(it) }
        // Runs after success and failure alike, so the loader never stays up.
        loading.value = false
    }

    when {
        loading.value -> CenterLoading()
        plates.value.isEmpty() -> Column(
            Modifier.fillMaxSize().padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PlateGlyph(mutedColor())
            Spacer(Modifier.height(14.dp))
            // The mine flag picks between the hint to win plates in the game and a bare
            // message.
            Text(
                L(lang,
                    if (mine.value) "Әзірге нөмір жоқ. «Нөмір ойынында» ұтып алыңыз!" else "Нөмір жоқ",
                    if (mine.value) "Номеров пока нет. Выиграйте их в игре «Номера»!" else "Номеров нет",
                    if (mine.value) "No plates yet. Win some in the plate game!" else "No plates"),
                color = mutedColor(),
                textAlign = TextAlign.Center,
                modifier = Modifier.clickable(enabled = mine.value) { vm.push(Route.PlateGame) }
            )
        }
        else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            val list = plates.value
            // Keying by id keeps each item's state tied to its plate when the list changes.
            items(list.size, key = { list[it].id }) {
                PlatesItemContent(list, onOpen, scope, vm, mine, pinned, lang)(this, it)
            }
        }
    }
}
