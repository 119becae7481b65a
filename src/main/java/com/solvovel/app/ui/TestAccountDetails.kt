/*
 * Renders one test account's card in the admin panel: the login and password, each with a copy
 * button, a button that copies both, and a full-access switch. The composable only reads the
 * account JSONObject. Every action goes to an adminTests helper: the copy buttons pass the
 * context, account and model, and the switch also passes the coroutine scope, the list and both
 * state holders. The switch reflects the value read from the account at composition time, so it
 * changes on screen only when the caller recomposes with updated data.
 */
package com.solvovel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The caller supplies list, next and selected, and this composable passes them unchanged to the
 * full-access helper without reading them itself.
 */
@Composable
internal fun TestAccountDetails(
    context: Context,
    account: JSONObject,
    model: AppViewModel,
    lang: String,
    scope: CoroutineScope,
    list: SnapshotStateList<JSONObject>,
    next: MutableState<String>,
    selected: MutableState<JSONObject?>,
) {
                 // The 8 dp spacing applies between the rows, the combined copy button and the
                 // caption.
                 Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                     // Giving the label weight 1f makes it fill the remaining width, which keeps
                     // the copy button at the row's end. optString yields an empty string when the
                     // "username" key is missing, so the label then shows only its prefix.
                     Row(verticalAlignment = Alignment.CenterVertically) {
                         Text(
                             L(lang, "Логин: ", "Логин: ", "Login: ") + account.optString("username"),
                             modifier = Modifier.weight(1f)
                         )
                         // The helper is given the whole account rather than the displayed text,
                         // so the copy does not depend on the label string.
                         TextButton(onClick = {
                             adminTestsCopyUsername(context, account, model)
                         }) {
                             Text(
                                 L(lang, "Көшіру", "Копировать", "Copy")
                             )
                         }
                     }
                     // The password is read with optString, as the login is, so a missing key
                     // shows just the localized prefix.
                     Row(verticalAlignment = Alignment.CenterVertically) {
                         Text(
                             L(lang, "Құпия сөз: ", "Пароль: ", "Password: ") + account.optString("password"),
                             modifier = Modifier.weight(1f)
                         )
                         TextButton(onClick = {
                             adminTestsCopyPassword(context, account, model)
                         }) {
                             Text(
                                 L(lang, "Көшіру", "Копировать", "Copy")
                             )
                         }
                     }
                     // This button sits outside any Row, so it spans its own line below the two
                     // fields.
                     TextButton(onClick = {
                         adminTestsCopyCredentials(context, account, model)
                     }) {
                         Text(
                             L(
                                 lang,
                                 "Логин мен құпия сөзді көшіру",
                                 "Копировать логин и пароль",
                                 "Copy both"
                             )
                         )
                     }
                     // The toggle row uses the same weight layout, which pins the switch to the
                     // right edge.
                     Row(verticalAlignment = Alignment.CenterVertically) {
                         Text(
                             L(lang, "Барлығына доступ", "Доступ ко всему", "Full access"),
                             modifier = Modifier.weight(1f)
                         )
                         // optBoolean returns false when "full_access" is absent, so accounts
                         // without the key show as off. The new value v goes to the helper, which
                         // also receives the scope for any asynchronous work.
                         Switch(
                             checked = account.optBoolean("full_access"),
                             onCheckedChange = { v ->
                                 adminTestsSetFullAccess(scope, model, account, list, next, selected, v)
                             }
                         )
                     }
                     // The muted 12 sp caption explains what the off position of the switch means.
                     Text(
                         L(
                             lang,
                             "Өшірулі болса — дефолт жаңа аккаунт (шектеулі).",
                             "Если выключено — дефолтный новый аккаунт (с ограничениями).",
                             "Off = default new account (limited)."
                         ),
                         color = mutedColor(),
                         fontSize = 12.sp
                     )
                 }
}
