/*
 * Renders an admin screen for test accounts: it loads the list from the backend once, offers a
 * form to create an account, and opens a dialog for a chosen account to set its password or delete
 * it. Every backend request goes through model.api.call with an action name and a parameter map.
 * After a successful create or delete, the screen refetches "admin_test_list" and passes the
 * result to the local apply function. apply rebuilds the shared row list and the suggested default
 * username. A non-null detailAccount is what makes the dialog appear, and setting it back to null
 * closes it.
 */
package com.solvovel.app.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.ApiException
import kotlinx.coroutines.launch
import com.solvovel.app.data.call
import org.json.JSONObject
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

// Lists test accounts and lets an admin create them, set their password or delete them.
@Composable
internal fun AdminTests(model: AppViewModel) {
    val lang = model.language
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds only entries flagged is_test. It is a snapshot state list, so the rows recompose
    // whenever apply clears and refills it.
    val list = remember { mutableStateListOf<JSONObject>() }
    // Suggested username, shown in the username field's label and sent in its place when that
    // field is left blank.
    val nextState = remember { mutableStateOf("test1") }
    val next by nextState
    val usernameState = remember { mutableStateOf("") }
    var username by usernameState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    var fullAccess by remember { mutableStateOf(true) }
    val detailState = remember { mutableStateOf<JSONObject?>(null) }
    var detailAccount by detailState

    fun apply(data: JSONObject) = applyAdminTest(list, nextState, data)
    // Keyed on Unit, so it runs once when the screen enters composition. A failed load is
    // swallowed by runCatching, which leaves the list empty and next at "test1".
    LaunchedEffect(Unit) { runCatching { model.api.call("admin_test_list") }.onSuccess(::apply) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(L(lang, "Жаңа тест аккаунт", "Новый тестовый аккаунт", "New test account"),
            fontWeight = FontWeight.Bold, fontSize = 17.sp)
        // Lowercases on every keystroke, so a typed username is always sent in lowercase.
        OutlinedTextField(value = username, onValueChange = { username = it.lowercase() },
            label = { Text(L(lang, "Логин (бос болса: $next)", "Логин (пусто: $next)", "Username (empty: $next)")) },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = password, onValueChange = { password = it },
                label = { Text(L(lang, "Құпия сөз (бос болса: кездейсоқ)", "Пароль (пусто: случайный)", "Password (empty: random)")) },
                singleLine = true, modifier = Modifier.weight(1f))
            // Builds a 10-character password from a 55-character alphabet that leaves out i, l, o,
            // I, O, 0 and 1. The draws come from SecureRandom wrapped as a Kotlin Random. The
            // result goes into the field, so the admin sees it before creating.
            TextButton(onClick = {
                val chars = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
                val random = SecureRandom().asKotlinRandom()
                password = (1..10).map { chars.random(random) }.joinToString("")
            }) { Text(L(lang, "Кездейсоқ", "Случайный", "Random")) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L(lang, "Барлығына доступ", "Доступ ко всему", "Full access"), modifier = Modifier.weight(1f))
            Switch(checked = fullAccess, onCheckedChange = { fullAccess = it })
        }
        Button(
            onClick = {
                // A blank username (after trim) is replaced by next. The password is sent
                // trimmed, so a blank field sends an empty string, which the field's label
                // presents as "random". The dialog then opens on the new account.
                scope.launch {
                    createAdminTest(model, JSONObject().put("full_access", fullAccess).put("username", username.trim().ifEmpty { next })
                        .put("password", password.trim()), list, nextState, usernameState, passwordState, detailState)
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(L(lang, "Жасау", "Создать", "Create")) }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        // A plain forEach inside the scrolling Column, so every row is composed at once rather
        // than lazily.
        list.forEach { acc ->
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardColor())
                    .clickable { detailAccount = acc }.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(acc.optString("username"), fontWeight = FontWeight.Bold)
                    // The subtitle depends only on the full_access flag; a missing flag reads as
                    // false and shows the limited label.
                    Text(
                        if (acc.optBoolean("full_access")) L(lang, "Барлығына доступ", "Доступ ко всему", "Full access")
                        else L(lang, "Жаңа аккаунт (шектеулі)", "Новый аккаунт (ограничен)", "New account (limited)"),
                        color = mutedColor(), fontSize = 12.sp,
                    )
                }
                Text("\u2699")
            }
        }
    }

    // Жеке тест аккаунтқа басқару: пароль қою + жою
    detailAccount?.let { sel ->
        AlertDialog(
            onDismissRequest = { detailAccount = null },
            title = { Text(sel.optString("username")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    TestAccountDetails(context, sel, model, lang, scope, list, nextState, detailState)
                    Text(L(lang, "Жаңа пароль қою:", "Задать новый пароль:", "Set new password:"), fontWeight = FontWeight.Bold)
                    // Remembered inside the dialog content, so it is dropped when detailAccount
                    // goes null and starts empty each time the dialog opens.
                    val newPw = remember { mutableStateOf("") }
                    OutlinedTextField(value = newPw.value, onValueChange = { newPw.value = it },
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                        // A password that is empty after trim is rejected locally with a toast and
                        // never sent. Otherwise the request carries the account's id, read with
                        // optLong, which yields 0 when "id" is absent.
                        TextButton(onClick = {
                            val pw = newPw.value.trim()
                            if (pw.isEmpty()) { Toast.makeText(context, L(lang, "Пароль бос", "Пустой", "Empty"), Toast.LENGTH_SHORT).show(); return@TextButton }
                            scope.launch {
                                // On success, a toast confirms and the dialog closes. On failure,
                                // the dialog stays open and shows model.formatError's message, so
                                // the admin can retry.
                                runCatching { model.api.call("admin_test_set_password", mapOf("test_id" to sel.optLong("id"), "new_password" to pw)) }
                                    .onSuccess { Toast.makeText(context, L(lang, "Пароль орнатылды", "Пароль установлен", "Password set"), Toast.LENGTH_SHORT).show(); detailAccount = null }
                                    .onFailure { Toast.makeText(context, model.formatError(it), Toast.LENGTH_LONG).show() }
                            }
                        }) { Text(L(lang, "Пароль қою", "Задать пароль", "Set password")) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { detailAccount = null }) { Text(L(lang, "Дайын", "Готово", "Done")) } },
            dismissButton = {
                TextButton(onClick = {
                    // On success the list is refreshed from the reply; the dialog closes either way.
                    scope.launch { deleteAdminTestAccount(model, sel, list, nextState, detailState) }
                }) { Text(L(lang, "Жою", "Удалить", "Delete"), color = Color(0xFFE5484D)) }
            },
        )
    }
}

// Replaces the list with the is_test entries of "accounts", and leaves it empty if the array
// is missing. next is then set from the count, not from existing names: with three test
// accounts it becomes "test4".
internal fun applyAdminTest(list: SnapshotStateList<JSONObject>, next: MutableState<String>, data: JSONObject) {
    list.clear()
    val arr = data.optJSONArray("accounts")
    if (arr != null) for (i in 0 until arr.length()) {
        val a = arr.optJSONObject(i)
        if (a != null && a.optBoolean("is_test")) list.add(a)
    }
    next.value = "test${list.size + 1}"
}

/** The text of a failure as the user may see it. */
internal fun AppViewModel.formatError(e: Throwable): String = (e as? ApiException)?.message ?: L(language, "Қайталап көріңіз", "Попробуйте ещё раз", "Please try again")
