/*
 * Defines moderation reason codes with their Russian display labels and a reusable clickable row
 * that lists a user taken from a JSONObject. The row stacks the username, an optional nickname, an
 * optional subtitle and badges in a column, then puts an optional red label and a chevron on the
 * right. Taps go only to the caller's onClick.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.ui.theme.pddRed
import org.json.JSONObject

/**
 * Each pair holds a reason code first and its user-facing Russian text second.
 */
private val ModReasons = listOf(
    "spam" to "Спам",
    "fake_returns" to "Накрутка возвратов",
    "abuse" to "Оскорбления и угрозы",
    "fraud" to "Мошенничество",
    "duplicate" to "Дубликат",
    "character_off" to "Не по теме",
    "illegal_content" to "Запрещённый контент",
    "manipulation" to "Манипуляции",
    "paid_promo" to "Платное продвижение",
    "forbidden_promise" to "Нельзя обещать выигрыш",
    "other" to "Другое",
)

@Composable
internal fun ModUserRow(
    user: JSONObject,
    subtitle: String = "",
    label: String = "",
    onClick: () -> Unit,
) {
    // Because clickable comes before padding, the 9dp vertical padding lies inside the tappable
    // area.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column all leftover width, which keeps the label and chevron
        // pinned to the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // optString yields an empty string for a missing key, so such a user shows as a bare
            // "@".
            Text("@${user.optString("username")}", fontWeight = FontWeight.SemiBold)
            // An empty nickname or subtitle skips its Text entirely, so no blank line is left.
            if (str(user, "nickname").isNotEmpty()) Text(str(user, "nickname"), fontSize = 13.sp, color = mutedColor())
            if (subtitle.isNotEmpty()) Text(subtitle, fontSize = 12.sp, color = mutedColor())
            ModBadges(user)
        }
        if (label.isNotEmpty()) Text(label, fontWeight = FontWeight.Bold, color = pddRed)
        Text("›", fontSize = 20.sp, color = mutedColor(), modifier = Modifier.padding(start = 8.dp))
    }
    // The divider sits outside the Row, so it is not part of the click target.
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f))
}

// ---------------------------------------------------------------------------
// Экран «Уведомления»
// ---------------------------------------------------------------------------

private val InteractionFilters = listOf(
    "all" to "Все",
    "discussion" to "Все отзывы и сообщения",
    "reaction" to "Быстрые реакции",
    "message" to "Личные сообщения",
    "review" to "Отзывы и сообщения",
    "verification" to "Сигналы проверки",
)
