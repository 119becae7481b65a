/*
 * Compose screens for staff administration: an editor for each admin's coin balance, a generic
 * deletable list driven by an API action, and a label/value row. Each list screen keeps its rows
 * in a remembered state list, fetches once on entry, and after every write call re-fetches whether
 * or not the write succeeded, so the display follows the server rather than local edits.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solvovel.app.data.objects
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun AdminCoins(model: AppViewModel) {
    val scope = rememberCoroutineScope()
    val coins = remember { mutableStateListOf<JSONObject>() }
    // Unsaved text per admin id; an id with an entry shows that text instead of the server
    // balance, and entries are only added here, never removed.
    val drafts = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }

    // Replaces the admin list with a fresh copy; a failed request leaves it unchanged.
    suspend fun load() {
        runCatching { model.api.call("admin_coins") }.onSuccess { d ->
            coins.clear()
            coins.addAll(objects(d.optJSONArray("admins")))
        }
    }

    // The Unit key runs the first fetch once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Rows are keyed by admin id, which must be unique; a missing id reads as 0 through
        // optInt.
        items(coins.size, key = { coins[it].optInt("id") }) { i ->
            val item = coins[i]
            val id = item.optInt("id")
            Column(modifier = Modifier.padding(12.dp)) {
                Text(t(model.language, "name") + ": " + item.optString("name") + " (" + item.optString("phone") + ")", fontWeight = FontWeight.SemiBold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = drafts.value[id] ?: item.optString("balance"),
                        onValueChange = { v -> drafts.value = drafts.value + (id to v) },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        label = { Text(t(model.language, "coins")) }
                    )
                    // Uses the draft if one exists, else the current balance, e.g. typing "250"
                    // sends balance 250, while "12a" parses to null and nothing is sent.
                    Button(onClick = {
                        val s = drafts.value[id] ?: item.optString("balance")
                        // Non-numeric input is ignored.
                        s.toIntOrNull()?.let { balance ->
                            scope.launch {
                                // A failed save is swallowed, and the reload still runs so the
                                // field reflects the stored value.
                                runCatching { model.api.call("admin_set_coins", mapOf("admin_id" to id, "balance" to balance)) }
                                load()
                            }
                        }
                    }) { Text(t(model.language, "save")) }
                }
            }
            HorizontalDivider()
        }
    }
}

@Composable
private fun AdminLooseList(model: AppViewModel, action: String, key: String) {
    val language = model.language
    val scope = rememberCoroutineScope()
    // Remembered per `key`, so switching to another key starts from a new empty list.
    val data = remember(key) { mutableStateListOf<JSONObject>() }

    // Fetches `action` and fills the list from the array stored under `key`; failures leave it unchanged.
    suspend fun load() {
        runCatching { model.api.call(action) }.onSuccess { d ->
            data.clear()
            data.addAll(objects(d.optJSONArray(key)))
        }
    }

    // Relaunches only when `key` changes, fetching the new list into the fresh state.
    LaunchedEffect(key) { load() }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        items(data, key = { it.optInt("id") }) { item ->
            Column(modifier = Modifier.padding(12.dp)) {
                Text(item.optString("name"))
                TextButton(onClick = {
                    scope.launch {
                        // Deletes by the row's id and then reloads, so the row disappears only if
                        // the server removed it.
                        runCatching { model.api.call("admin_delete", mapOf("id" to item.optInt("id"))) }
                        load()
                    }
                }) { Text(t(language, "delete")) }
            }
            HorizontalDivider()
        }
    }
}

@Composable
private fun StatRow(label: String, value: String) {
    androidx.compose.foundation.layout.Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // The weighted label takes the free width, pushing the bold value to the row's right end.
        Text(label, modifier = Modifier.weight(1f))
        Text(value, fontWeight = FontWeight.Bold)
    }
}
