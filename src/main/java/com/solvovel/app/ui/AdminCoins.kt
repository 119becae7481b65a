/*
 * Renders a list of accounts, each with an editable coin balance, and hands a chosen value to
 * setAdminBalance. adminCoinsLoad fills the account list once. Typed values wait in the drafts map
 * until the row's button passes that map, the account and the list on.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/*
 * Coin-balance editor for admin accounts: a note text, then one row per account
 * with its balance field and a set button.
 */
@Composable
internal fun AdminCoins(model: AppViewModel) {
    val lang = model.language
    val scope = rememberCoroutineScope()
    // A snapshot-state list, so the rows recompose whenever its contents change; remember keeps it
    // across recompositions.
    val accounts = remember { mutableStateListOf<JSONObject>() }
    // Edited balances per account id, before they are applied
    val drafts = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }

    // With Unit as the key, the load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { adminCoinsLoad(model, accounts) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            L(lang,
                "Тестілеу үшін тек әкімші аккаунттардың монетасын өзгертуге болады.",
                "Для тестов можно менять монеты только у админов.",
                "Only admin accounts can be changed, for testing."),
            color = mutedColor(), fontSize = 13.sp
        )

        // Rows are keyed by optInt("id"), which gives 0 when the field is missing, so all such
        // accounts would share one draft entry.
        accounts.forEach { acc ->
            val id = acc.optInt("id")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("@${acc.optString("username")}", Modifier.weight(1f))
                // Shows the typed text if there is one, otherwise the stored balance; a cleared
                // field stays empty because "" is kept as a draft, not treated as absent.
                val draft = drafts.value[id] ?: acc.optString("balance")
                // Input keeps only digits, so typing "1a2" stores "12"; the map is replaced rather
                // than changed in place, so assigning it triggers recomposition.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { v ->
                        drafts.value = drafts.value + (id to v.filter { it.isDigit() })
                    },
                    modifier = Modifier.widthIn(max = 110.dp),
                    singleLine = true
                )
                // Passes the drafts state holder and the account list themselves, not copies of
                // the current values.
                TextButton(onClick = {
                    setAdminBalance(drafts, id, acc, scope, model, accounts)
                }) { Text(L(lang, "Қою", "Задать", "Set")) }
            }
        }
    }
}

// Saves the typed balance (or the shown one) of one admin and reloads the list.
internal fun setAdminBalance(drafts: MutableState<Map<Int, String>>, id: Int, acc: JSONObject, scope: CoroutineScope, model: AppViewModel, rows: SnapshotStateList<JSONObject>) {
    (drafts.value[id] ?: acc.optString("balance")).toIntOrNull()?.let { scope.launch { AdminCoinsSet(model, id, it, rows)(this) } }
}
