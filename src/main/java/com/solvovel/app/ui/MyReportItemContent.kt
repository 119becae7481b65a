/*
 * Renders one card in a lazy list of the user's reports. The class holds the whole report list and
 * a language code. Each invoke call takes the report at the given index and maps its status string
 * to both a colour and a label. It then lays out the question beside a status pill, followed by
 * the reason, an optional admin reply box and the creation date.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.MyReport
import com.solvovel.app.data.displayDate
import com.solvovel.app.ui.theme.pddGreen
import com.solvovel.app.ui.theme.pddRed

internal class MyReportItemContent(
    private val items: List<MyReport>,
    private val lang: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items' bounds, otherwise this throws, so the list's item count
        // must not exceed items.size.
        val report = items[index]
        // Only the exact strings "resolved" and "rejected" get green and red; any other status,
        // such as "pending" or a differently cased "Resolved", falls through to orange.
        val statusColor = when (report.status) {
            "resolved" -> pddGreen
            "rejected" -> pddRed
            else -> Color(0xFFFF9500)
        }
        // Uses the same three-way split as the colour, so the label and the colour always agree,
        // and every status other than the two known ones reads as in review.
        val statusLabel = when (report.status) {
            "resolved" -> L(lang, "Шешілді", "Решено", "Resolved")
            "rejected" -> L(lang, "Шешілмеді", "Не решено", "Not resolved")
            else -> L(lang, "Қаралуда", "На рассмотрении", "In review")
        }

        Column(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(cardColor())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Top alignment keeps the pill level with the first line of a question that wraps onto
            // up to three lines.
            Row(verticalAlignment = Alignment.Top) {
                // weight(1f) gives the question only the width left after the pill, so a long
                // question wraps instead of pushing the pill off the card.
                Text(
                    report.question,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 3,
                    modifier = Modifier.weight(1f),
                )
                // The pill's background is the status colour at 16% alpha, so the text and its
                // background share one hue.
                Text(
                    statusLabel,
                    color = statusColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(CircleShape)
                        .background(statusColor.copy(alpha = 0.16f))
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                )
            }
            Text(
                L(lang, "Себебі: ", "Причина: ", "Reason: ") + report.reason,
                fontSize = 13.sp,
                color = mutedColor(),
            )
            // The reply box is drawn only when adminReply is non-null; an empty string still shows
            // the box with its heading.
            report.adminReply?.let { reply ->
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.background)
                        .padding(10.dp),
                ) {
                    Text(
                        L(lang, "Әкімші жауабы", "Ответ администратора", "Admin reply"),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(reply, fontSize = 13.sp)
                }
            }
            Text(
                displayDate(report.createdAt),
                fontSize = 11.sp,
                color = mutedColor(),
            )
        }
    }
}
