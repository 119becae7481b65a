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
import com.solvovel.app.data.call
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

// The admins' coin balances, as AdminCoins and AdminCoinsSet load them.
internal suspend fun adminCoinsLoad(model: AppViewModel, coins: SnapshotStateList<JSONObject>) {
    runCatching { model.api.call("admin_coins") }.onSuccess { d ->
        coins.clear()
        coins.addAll(objects(d.optJSONArray("admins")))
    }
}

@Composable
internal fun AdminLooseList(model: AppViewModel, action: String, key: String) {
    val language = model.language
    val scope = rememberCoroutineScope()
    // Remembered per `key`, so switching to another key starts from a new empty list.
    val data = remember(key) { mutableStateListOf<JSONObject>() }

    // Relaunches only when `key` changes, fetching the new list into the fresh state.
    LaunchedEffect(key) { adminLooseListLoad(model, action, data, key) }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        items(data, key = { it.optInt("id") }) { item ->
            Column(modifier = Modifier.padding(12.dp)) {
                Text(item.optString("name"))
                Row {
                    TextButton(onClick = AdminLooseListLaunch(scope, model, item, action, data, key)) { AdminLooseListToggleLabel(item, language) }
                    // Deletes by the row's id and then reloads, so the row disappears only if
                    // the server removed it.
                    TextButton(onClick = { scope.launch { AdminLooseListDelete(model, item, action, data, key)(this) } }) { Text(tr("delete", language)) }
                }
            }
            HorizontalDivider()
        }
    }
}

// Fetches `action` and fills the list from the array stored under `key`; failures leave it unchanged.
internal suspend fun adminLooseListLoad(model: AppViewModel, action: String, data: SnapshotStateList<JSONObject>, key: String) {
    runCatching { model.api.call(action) }.onSuccess { d ->
        data.clear()
        data.addAll(objects(d.optJSONArray(key)))
    }
}

@Composable
internal fun StatRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // The weighted label takes the free width, pushing the bold value to the row's right end.
        Text(label, modifier = Modifier.weight(1f))
        Text(value, fontWeight = FontWeight.Bold)
    }
}
