/*
 * Builds the plate game screen by keeping every piece of game state in remembered Compose state
 * and passing it all to PlateGameContent, which reads and changes it. The wheel digits, letters,
 * six reveal flags, city code, coins, spin result, busy flag, message and browse fields live only
 * as long as this composition. Coins start from the cached dashboard and are refreshed once on
 * entry.
 */
package com.solvovel.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontWeight
import com.solvovel.app.data.PlateSpin

@Composable
fun PlateGameScreen(vm: AppViewModel) {
    val lang = vm.language
    // Each remembered list or state keeps its value across recompositions, so later spins and
    // reveals change these values in place rather than being reset.
    val wheels = remember { mutableStateListOf(7, 7, 7) }
    val letters = remember { mutableStateListOf("K", "Z", "A") }
    val revealed = remember { mutableStateListOf(false, false, false, false, false, false) }
    val cityCode = remember { mutableStateOf("01") }
    // Falls back to 0 when the dashboard or its stats are null, then stays fixed until the refresh
    // below replaces it.
    val coins = remember { mutableStateOf(vm.dashboard?.stats?.coins ?: 0) }
    // Last spin result, if any.
    val roulette = remember { mutableStateOf<PlateSpin?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val browsePurchased = remember { mutableStateOf(false) }
    val browseLabel = remember { mutableStateOf<String?>(null) }
    // Coroutines started from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // True while any slot is revealed or a purchased result is being browsed.
    val browseLocked = revealed.any { it } || browsePurchased.value

    // Refresh the coin balance on entry; keep the current value if the dashboard has none.
    LaunchedEffect(Unit) {
        vm.refreshDashboard()
        coins.value = vm.dashboard?.stats?.coins ?: coins.value
    }

    // The padding from Scaffold is handed to the content so it lays out below the top bar.
    Scaffold(
        topBar = {
            ScreenTopBar(
                L(lang, "Нөмір ойыны", "Игра: номера", "Plate game"),
                { vm.pop() },
                false,
                actions = {
                    TextButton(onClick = { vm.push(Route.Plates(null)) }) {
                        Text(L(lang, "Менің нөмірлерім", "Мои номера", "My plates"), fontWeight = FontWeight.SemiBold)
                    }
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        PlateGameContent(pad, lang, vm, coins, wheels, revealed, letters, cityCode,
            roulette, busy, browsePurchased, browseLabel,
            message, scope, browseLocked)
    }
}
