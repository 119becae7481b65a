/*
 * Renders a user's IP history from a list of JSON objects as one row per entry, each with a
 * checkbox and a clickable detail column. Selection lives in the caller-owned selectedIps snapshot
 * list, which the checkboxes add to and remove from, so every change recomposes the rows and the
 * ban button. The ban button only writes "ipban" into the caller's dialog state, and the addresses
 * to act on are left in selectedIps. A muted footnote always closes the block.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.ui.theme.pddRed
import org.json.JSONObject

// IP history of a user: selectable addresses with ban tags, host, hit counts and user agent,
// plus the button that opens the ban dialog for the selected addresses.
@Composable
internal fun ModUserIpHistory(
    ips: List<JSONObject>,
    lang: String,
    readOnly: Boolean,
    selectedIps: SnapshotStateList<String>,
    onIpClick: (String) -> Unit,
    dialog: MutableState<String?>,
) {
    // With an empty list only this placeholder shows: the loop draws nothing and the ban button is
    // hidden, but the footnote at the end is still rendered.
    if (ips.isEmpty()) {
        Text(
            L(
                lang,
                "IP \u0442\u0430\u0440\u0438\u0445\u044b \u04d9\u043b\u0456 \u0436\u0438\u043d\u0430\u043b\u043c\u0430\u0493\u0430\u043d",
                "\u0418\u0441\u0442\u043e\u0440\u0438\u044f IP \u0435\u0449\u0451 \u043d\u0435 \u0441\u043e\u0431\u0440\u0430\u043d\u0430",
                "No IP history yet",
            ),
            color = mutedColor(),
        )
    }
    for (entry in ips) {
        // optString gives the same key for every entry lacking "ip", and entries with equal ip
        // strings share one checkbox state, since selection is keyed by the string alone.
        val ip = entry.optString("ip")
        Row(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The checked state is recomputed from list membership on every recomposition. Adding
            // only on check and removing on uncheck keeps each ip in the list at most once during
            // normal toggling.
            Checkbox(
                checked = ip in selectedIps,
                onCheckedChange = { checked -> if (checked) selectedIps.add(ip) else selectedIps.remove(ip) },
            )
            // weight(1f) gives the column all width left after the checkbox. Because clickable
            // sits on the column only, tapping the checkbox toggles selection without calling
            // onIpClick.
            Column(Modifier.weight(1f).clickable { onIpClick(ip) }) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(ip, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
                    // optBoolean yields false when "banned" is absent, so the red tag appears only
                    // for entries explicitly marked true.
                    if (entry.optBoolean("banned")) {
                        ModTag("IP \u0431\u0430\u043d", pddRed)
                    }
                }
                // The host line is skipped entirely when empty rather than leaving a blank gap.
                if (entry.str("host").isNotEmpty()) {
                    Text(entry.str("host"), color = mutedColor(), fontSize = 12.sp)
                }
                // Number of other accounts seen on this address
                val others = entry.optInt("others")
                // The summary is the modShort result of last_seen, then hits followed by a
                // multiplication sign. For example, hits=5 and others=0 give a muted line ending
                // in "5×". With others=2 a localized "others: 2" is appended and the whole line
                // turns red. A missing "others" reads as 0 through optInt, so the suffix is
                // omitted.
                Text(
                    modShort(entry.str("last_seen")) + " \u00b7 " + entry.optInt("hits") + "\u00d7" +
                        (if (others > 0) " \u00b7 " + L(
                            lang,
                            "\u0431\u0430\u0441\u049b\u0430 \u0430\u043a\u043a\u0430\u0443\u043d\u0442: ",
                            "\u0434\u0440\u0443\u0433\u0438\u0445: ",
                            "others: ",
                        ) + others else ""),
                    color = if (others > 0) pddRed else mutedColor(),
                    fontSize = 12.sp,
                )
                // The user agent is capped at two lines so long strings cannot stretch the row.
                if (entry.str("ua").isNotEmpty()) {
                    Text(entry.str("ua"), color = mutedColor(), fontSize = 11.sp, maxLines = 2)
                }
            }
        }
    }
    // The button is shown only when there is something to ban and the viewer may act. It is
    // disabled until at least one address is checked, and clicking it only switches the dialog
    // state.
    if (ips.isNotEmpty() && !readOnly) {
        OutlinedButton(
            onClick = { dialog.value = "ipban" },
            modifier = Modifier.fillMaxWidth(),
            enabled = selectedIps.isNotEmpty(),
        ) {
            Text(
                L(
                    lang,
                    "\u0422\u0430\u04a3\u0434\u0430\u043b\u0493\u0430\u043d IP-\u043b\u0435\u0440\u0434\u0456 \u0431\u04b1\u0493\u0430\u0442\u0442\u0430\u0443\u2026",
                    "\u0417\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0435 IP\u2026",
                    "Ban selected IPs\u2026",
                ),
                color = pddRed,
            )
        }
    }
    // The footnote is rendered unconditionally, including for empty lists and read-only viewers.
    Text(
        L(
            lang,
            "IP \u0430\u0440\u049b\u044b\u043b\u044b \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440 \u043c\u0435\u043d \u0448\u0430\u043c\u0430\u043c\u0435\u043d \u049b\u0430\u043b\u0430 \u0493\u0430\u043d\u0430 \u0431\u0456\u043b\u0456\u043d\u0435\u0434\u0456. \u041c\u0435\u043a\u0435\u043d\u0436\u0430\u0439 \u043c\u0435\u043d \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u04e9\u043c\u0456\u0440\u0456 \u0448\u044b\u049b\u043f\u0430\u0439\u0434\u044b \u2014 \u043e\u043d\u044b \u0442\u0435\u043a \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440 \u043f\u043e\u043b\u0438\u0446\u0438\u044f\u043d\u044b\u04a3 \u0440\u0435\u0441\u043c\u0438 \u0441\u04b1\u0440\u0430\u0443\u044b\u043c\u0435\u043d \u0431\u0435\u0440\u0435\u0434\u0456. \u04b0\u044f\u043b\u044b \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 IP-\u0456\u043d \u043c\u04d9\u04a3\u0433\u0456 \u0431\u04b1\u0493\u0430\u0442\u0442\u0430\u043c\u0430\u04a3\u044b\u0437: \u043e\u043d\u044b \u043a\u04e9\u043f \u0430\u0434\u0430\u043c \u049b\u0430\u0442\u0430\u0440 \u049b\u043e\u043b\u0434\u0430\u043d\u0430\u0434\u044b.",
            "\u041f\u043e IP \u0432\u0438\u0434\u043d\u044b \u0442\u043e\u043b\u044c\u043a\u043e \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440 \u0438 \u043f\u0440\u0438\u043c\u0435\u0440\u043d\u044b\u0439 \u0433\u043e\u0440\u043e\u0434. \u0410\u0434\u0440\u0435\u0441 \u0438 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0435 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c \u2014 \u0438\u0445 \u0432\u044b\u0434\u0430\u0451\u0442 \u0442\u043e\u043b\u044c\u043a\u043e \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440 \u043f\u043e \u043e\u0444\u0438\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u043c\u0443 \u0437\u0430\u043f\u0440\u043e\u0441\u0443 \u043f\u043e\u043b\u0438\u0446\u0438\u0438. \u041c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0435 IP \u043d\u0435 \u0431\u043b\u043e\u043a\u0438\u0440\u0443\u0439\u0442\u0435 \u043d\u0430\u0432\u0441\u0435\u0433\u0434\u0430: \u0438\u043c\u0438 \u043f\u043e\u043b\u044c\u0437\u0443\u044e\u0442\u0441\u044f \u043c\u043d\u043e\u0433\u0438\u0435.",
            "An IP shows only the provider and a rough city. Address and phone cannot be found \u2014 only the provider gives them, on an official police request. Do not ban mobile IPs forever: many people share them.",
        ),
        modifier = Modifier.padding(top = 6.dp),
        color = mutedColor(),
        fontSize = 12.sp,
    )
}
