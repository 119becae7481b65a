/*
 * Renders moderation screen pieces: a list of moderation log entries and a confirmation dialog for
 * choosing a punishment length. Both read their fields through helper getters. The dialog takes
 * its UI language from the shared currentModLang at composition time. It keeps hours, reason and
 * the IP-ban flag as local remembered state until confirm hands them to the caller.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.objects
import com.solvovel.app.ui.theme.pddRed
import org.json.JSONArray

@Composable internal fun ModLogRows(logs: JSONArray?) {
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
// The body is PunishDialogContent (the hour chips, the reason and, for IP bans, "also ban the
// accounts"); confirmPunish hands the three values to onConfirm.
@Composable internal fun ModPunishDialog(title: String, start: Int, showIpBan: Boolean,
                                        onDismiss: () -> Unit, onConfirm: (Int, String, Boolean) -> Unit) {
    val lang = currentModLang
    // remember has no key, so start only seeds the first value; a later start passed to the same
    // dialog instance is ignored.
    val hours = remember { mutableStateOf(start) }
    val reason = remember { mutableStateOf("") }
    val blockAccounts = remember { mutableStateOf(false) }
    // Values are hours, 24 per day, so 720 is 30 days; 0 is the label for a permanent punishment.
    val opts = listOf(24 to L(lang,"1 тәулік","1 сутки","1 day"), 72 to L(lang,"3 тәулік","3 суток","3 days"),
        168 to L(lang,"7 күн","7 дней","7 days"), 720 to L(lang,"30 күн","30 дней","30 days"),
        0 to L(lang,"Мәңгі","Навсегда","Forever"))
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {
        Button(onClick = { confirmPunish(onConfirm, onDismiss, hours, reason, blockAccounts) }, colors = ButtonDefaults.buttonColors(containerColor = pddRed)) { Text(title) }
    }, dismissButton = { cancelSlot(onDismiss, lang) },
        title = { Text(title) },
        text = { PunishDialogContent(showIpBan, opts, hours, reason, lang, blockAccounts) })
}
