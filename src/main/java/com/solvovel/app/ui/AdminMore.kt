/*
 * Builds the admin panel for managing support staff and sending broadcasts, plus click helpers for
 * a test-accounts list. AdminMore keeps its own Compose state: the staff list, the login field,
 * and the broadcast title and text. It passes that state, not copies of it, to loadStaff,
 * addStaff, removeStaff and sendBroadcast. The adminTests helpers either copy fields of a JSON
 * item to the clipboard and show a "✓" notice, or start a coroutine in the caller's scope that
 * forwards the shared tests, next and selected state to adminTestUpdate.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import com.solvovel.app.data.objects
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Admin screen with the support staff list and the broadcast form.
@Composable
internal fun AdminMore(model: AppViewModel) {
    val language = model.language
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Being a snapshot list, any change made to it through loadStaff, addStaff or removeStaff
    // recomposes the rows in the loop below.
    val staff = remember { mutableStateListOf<JSONObject>() }
    val stUsername = remember { mutableStateOf("") }
    val bcTitle = remember { mutableStateOf("") }
    val bcText = remember { mutableStateOf("") }
    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition, so leaving and returning reloads the list.
    LaunchedEffect(Unit) { loadStaff(model, staff) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(L(language, "Техподдержка рөлі", "Роль техподдержки", "Support role"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        for (item in staff) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("@" + item.optString("username"), modifier = Modifier.weight(1f))
                // The JSONObject row itself is passed along with the list, so the helper gets the
                // exact entry that was tapped.
                TextButton(onClick = { removeStaff(scope, model, item, staff) }) { Text(L(language, "Алу", "Снять", "Remove"), color = Color(0xFFE5484D)) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = stUsername.value, onValueChange = { stUsername.value = it }, modifier = Modifier.weight(1f), label = { Text(L(language, "Логин", "Логин", "Login")) }, singleLine = true)
            // The MutableState is passed rather than its value, so the helper reads whatever is
            // typed at click time.
            TextButton(onClick = { addStaff(scope, model, stUsername, staff) }) { Text(L(language, "Қосу", "Добавить", "Add")) }
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        Text(L(language, "Барлығына хабарлама", "Рассылка всем", "Broadcast"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(value = bcTitle.value, onValueChange = { bcTitle.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(L(language, "Тақырып", "Заголовок", "Title")) })
        OutlinedTextField(value = bcText.value, onValueChange = { bcText.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(L(language, "Мәтін", "Текст", "Text")) })
        // Only the text is required; the title may stay empty. A text of only spaces keeps the
        // button disabled.
        Button(onClick = { sendBroadcast(scope, model, bcTitle, bcText) }, enabled = bcText.value.isNotBlank()) { Text(L(language, "Жіберу", "Отправить", "Send")) }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        // The route is pushed first, then the staff mode is set to "normal".
        TextButton(onClick = { model.push(Route.Admin); StaffModeState.set(context, "normal") }) { Text(L(language, "Толық веб әкімші панелі", "Полная веб-админка", "Full web admin")) }
    }
}

/**
 * optString yields an empty string when "username" is absent, so the copy and notice still happen.
 */
internal fun adminTestsCopyUsername(context: android.content.Context, item: JSONObject, model: AppViewModel) { copy(context, item.optString("username")); model.showNotice("✓") }

internal fun adminTestsCopyPassword(context: android.content.Context, item: JSONObject, model: AppViewModel) { copy(context, item.optString("password")); model.showNotice("✓") }

/**
 * Both fields go to the clipboard in one string, username then password on the next line, e.g.
 * "ali" and "x1" become "ali\nx1".
 */
internal fun adminTestsCopyCredentials(context: android.content.Context, item: JSONObject, model: AppViewModel) { copy(context, item.optString("username") + "\n" + item.optString("password")); model.showNotice("✓") }

/**
 * Runs in whatever scope the caller supplies, so cancelling that scope cancels the update; active
 * is forwarded unchanged.
 */
internal fun adminTestsSetFullAccess(scope: CoroutineScope, model: AppViewModel, item: JSONObject, tests: SnapshotStateList<JSONObject>, next: MutableState<String>, selected: MutableState<JSONObject?>, active: Boolean) { scope.launch { adminTestUpdate(model, item, active, tests, next, selected) } }

// The support staff list, and adding or removing one by login.
internal suspend fun loadStaff(model: AppViewModel, staff: SnapshotStateList<JSONObject>) {
    runCatching { model.api.call("support_staff") }.onSuccess { staff.clear(); staff.addAll(it.optJSONArray("staff").objects()) }
}
internal fun addStaff(scope: CoroutineScope, model: AppViewModel, login: MutableState<String>, staff: SnapshotStateList<JSONObject>) { scope.launch { addStaffAndReload(model, login, staff) } }
internal fun removeStaff(scope: CoroutineScope, model: AppViewModel, item: JSONObject, staff: SnapshotStateList<JSONObject>) { scope.launch { setStaffOffAndReload(model, item, staff) } }
