/*
 * Shows one staff support thread by id: the loaded messages in a scrolling list, a reply bar with
 * a send button, and a panel of ready-made support resources whose text can be pasted into the
 * reply. The remembered state lives here and is passed by reference to helper functions. Loading
 * fills `list` and `info`, the top bar and message list read them, and sending reads `draft` and
 * updates `list`.
 */
package com.solvovel.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solvovel.app.R
import com.solvovel.app.data.objects
import org.json.JSONObject

@Composable internal fun StaffThread(model: AppViewModel, id: Int, onBack: () -> Unit) {
    // Everything here uses `remember`, not `rememberSaveable`, so the draft, messages and
    // resources survive recomposition but are rebuilt after a configuration change.
    val language = model.language; val scope = rememberCoroutineScope(); val list = remember { mutableStateListOf<SMsg>() }; val info = remember { mutableStateOf("") }; val draft = remember { mutableStateOf("") }; val resources = remember { mutableStateOf(listOf<JSONObject>()) }; val showResources = remember { mutableStateOf(false) }
    // Keyed on `id` only, so opening another thread reloads both calls, while a later language
    // change does not refetch resources. A failed resource call is swallowed by `runCatching`,
    // which leaves the list empty and the panel blank.
    LaunchedEffect(id) { staffThreadLoad(model, id, list, info); runCatching { model.api.call("support_resources", query = mapOf("lang" to model.language)) }.onSuccess { resources.value = it.optJSONArray("resources").objects() } }
    // System back goes to the same `onBack` the top bar receives.
    BackHandler { onBack() }
    // The top bar gets the coroutine scope and the shared `info` and `list` states, so it can act
    // on this thread from outside the content column.
    Scaffold(topBar = { staffThreadActions(onBack, scope, model, id, info, language, list) }, containerColor = MaterialTheme.colorScheme.background) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().imePadding()) { LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { staffThreadItems(list, info, language, this) }
            // Resource panel: tapping a title puts its body into the reply field.
            if (showResources.value) Column(Modifier.fillMaxWidth().background(cardColor()).padding(8.dp)) { resources.value.forEach { r -> Text(r.optString("title"), Modifier.fillMaxWidth().clickable { draft.value = r.optString("body"); showResources.value = false }.padding(8.dp), fontWeight = FontWeight.SemiBold) } }
            // `weight(1f)` lets the field take the width between the two icon buttons. `maxLines =
            // 4` caps its height. Sending passes the draft state itself, so the helper can read
            // and update it.
            Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) { IconButton({ showResources.value = !showResources.value }) { Icon(painterResource(R.drawable.menu_book), null) }; OutlinedTextField(draft.value, { draft.value = it }, Modifier.weight(1f), placeholder = { Text(L(language, "Жауап…", "Ответ…", "Reply…")) }, maxLines = 4, shape = RoundedCornerShape(24.dp)); IconButton({ staffThreadSend(scope, draft, model, id, list) }) { Icon(Icons.AutoMirrored.Filled.Send, null) } }
        }
    }
}
