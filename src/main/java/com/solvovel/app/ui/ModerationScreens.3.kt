/*
 * Renders moderation screen pieces: a list of moderation log entries and a confirmation dialog for
 * choosing a punishment length. Both read their fields through helper getters. The dialog takes
 * its UI language from the shared currentModLang at composition time. It keeps hours, reason and
 * the clear flag as local remembered state until confirm hands them to the caller.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.objects
import org.json.JSONArray

/**
 * Shared by every dialog in this file. It stays "kz" unless something assigns it before the dialog
 * composes.
 */
private var currentModLang = "kz"

@Composable private fun ModLogRows(logs: JSONArray) {
    for (l in logs.objects()) {
        Column(Modifier.padding(vertical = 5.dp)) {
            val who = str(l, "username").takeIf { it.isNotEmpty() }
            val ipd = str(l, "ip")
            Text(listOfNotNull(l.optString("action"), who?.let { "@$it" }, ipd.takeIf { it.isNotEmpty() }).joinToString(" · "),
                fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            if (str(l, "detail").isNotEmpty()) Text(str(l, "detail"), fontSize = 12.sp)
            // An empty admin field is shown as a dash, so this line always has a name slot.
            Text("@${str(l, "admin").ifEmpty { "—" }} · ${modShort(str(l, "created_at"))}", color = mutedColor(), fontSize = 11.sp)
        }
    }
}
// ── Модалки ──
@Composable private fun ModPunishDialog(title: String, start: Int, showReason: Boolean,
                                        onDismiss: () -> Unit, onConfirm: (Int, String, Boolean) -> Unit) {
    val lang = currentModLang
    // remember has no key, so start only seeds the first value; a later start passed to the same
    // dialog instance is ignored.
    var hours by remember { mutableStateOf(start) }
    var reason by remember { mutableStateOf("") }
    var clear by remember { mutableStateOf(false) }
    // Values are hours, 24 per day, so 720 is 30 days; 0 is the label for a permanent punishment.
    val opts = listOf(24 to L(lang,"1 тәулік","1 сутки","1 day"), 72 to L(lang,"3 тәулік","3 суток","3 days"),
        168 to L(lang,"7 күн","7 дней","7 days"), 720 to L(lang,"30 күн","30 дней","30 days"),
        0 to L(lang,"Мәңгі","Навсегда","Forever"))
    // Confirm sends the trimmed reason even when the field is hidden (it is then empty), then
    // closes the dialog itself.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {
        Button(onClick = { onConfirm(hours, reason.trim(), clear); onDismiss() }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626))) { Text(title) }
    }, dismissButton = { TextButton(onDismiss) { Text(L(lang,"Болдырмау","Отмена","Cancel")) } },
        title = { Text(title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            opts.forEach { (v, lb) -> Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = hours == v, onClick = { hours = v })
                // Tapping the label selects the option just like the radio button.
                Text(lb, modifier = Modifier.clickable { hours = v })
            } }
            if (showReason) OutlinedTextField(value = reason, onValueChange = { reason = it }, singleLine = true,
                label = { Text(L(lang,"Себеп","Причина","Reason")) }, modifier = Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = clear, onCheckedChange = { clear = it })
                // Tapping the text toggles the same flag as the checkbox.
                Text(L(lang,"Алматыдан өшіру","Очистить из Алматы","Hide from Almaty"), modifier = Modifier.clickable { clear = !clear })
            }
        } })
}
