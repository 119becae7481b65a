/*
 * Renders the editable body of a moderation punishment dialog. The caller owns every value through
 * MutableState holders, and this composable only reads and writes them, so the caller reads the
 * chosen reason code, text and IP-ban flag when the dialog is confirmed.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Body of the punish dialog's content: reason chips, a reason field, and an optional IP-ban row.
@Composable
internal fun PunishDialogContent(
    showIpBan: Boolean,
    list: List<Pair<Int, String>>,
    selected: MutableState<Int>,
    reason: MutableState<String>,
    lang: String,
    ipBan: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.horizontalScrollCompat(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each pair is a value and its label; tapping a chip stores that value, so a chip is
            // highlighted when its value equals selected.value. If no value matches, none are
            // highlighted, and duplicate values highlight together.
            list.forEach { (v, lbl) ->
                FilterChip(selected = selected.value == v, onClick = { selected.value = v }, label = {
                    // Плашку не режем и не ужимаем — в строку со скроллом она поместится целиком.
                    Text(lbl)
                })
            }
        }
        // Input is cut to 255 characters, so pasting 300 characters keeps only the first 255.
        OutlinedTextField(
            value = reason.value, onValueChange = { reason.value = it.take(255) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(L(lang, "Себебі (қолданушы көреді)", "Причина (увидит пользователь)", "Reason (the user will see it)")) }
        )
        // When showIpBan is false the row is left out, but ipBan keeps whatever value it already
        // held.
        if (showIpBan) Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = ipBan.value, onCheckedChange = { ipBan.value = it })
            Text(L(lang, "Осы IP-дегі аккаунттарды да бұғаттау", "Заблокировать и аккаунты с этого IP", "Also ban the accounts on this IP"),
                fontSize = 14.sp)
        }
    }
}
