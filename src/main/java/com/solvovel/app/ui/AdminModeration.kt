/*
 * Shows the admin moderation screens as a stack of pages held in composition state. Each page is
 * drawn by its own composable and can open further pages through a push callback. The system back
 * action pops the stack until only the home page is left. Helpers read JSON user records, turn
 * JSON null into an empty string, shorten timestamps, and draw coloured status tags and titled
 * sections.
 */
package com.solvovel.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.ui.theme.pddBlue
import com.solvovel.app.ui.theme.pddRed
import org.json.JSONObject

// ─── Админ модерация ─────────────

/** The language of the moderation screen last shown, read by the dialogs and click handlers. */
internal var currentModLang = "kz"

/**
 * Returns an empty string when the key holds JSON null, so callers can test the result with
 * isNotEmpty.
 */
internal fun str(o: JSONObject, k: String) = if (o.isNull(k)) "" else o.optString(k)
@JvmName("strOf") internal fun JSONObject.str(k: String): String = str(this, k)

// "yyyy-MM-dd HH:mm:ss" -> "dd.MM.yyyy HH:mm"; other formats are returned unchanged
internal fun modShort(s: String?) = if (s.isNullOrEmpty() || s == "null") "—" else {
    // Splits on a single space into date and time parts; take(5) keeps only hours and minutes.
    // Null, empty or the literal text "null" yield a dash.
    val p = s.split(" "); if (p.size == 2) { val d = p[0].split("-"); if (d.size == 3) "${d[2]}.${d[1]}.${d[0]} ${p[1].take(5)}" else s } else s
}

@Composable
fun AdminModeration(vm: AppViewModel) {
    // The stack starts at Home and is remembered across recompositions. It never empties, because
    // back is handled only while more than one page exists.
    val stack = remember { mutableStateListOf<ModPage>(ModPage.Home) }
    val top = stack.last()
    // With only Home left, no handler is registered, so back goes to the enclosing handler.
    if (stack.size > 1) BackHandler { stack.removeAt(stack.lastIndex) }
    val push: (ModPage) -> Unit = { stack.add(it) }
    when (val p = top) {
        is ModPage.Home -> ModHome(vm, push)
        is ModPage.User -> ModUser(vm, p.id, push)
        is ModPage.Ip   -> ModIp(vm, p.ip, push)
    }
}

// Значки ролей/статусов пользователя
@Composable
internal fun ModBadges(u: JSONObject) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        if (u.optBoolean("is_admin")) ModTag(L(currentModLang, "Админ", "Админ", "Admin"), pddBlue)
        if (u.optBoolean("blocked")) {
            // A suffix is added only when block_until is non-empty, giving a tag like "Banned · "
            // plus the short time.
            val until = str(u, "block_until").takeIf { it.isNotEmpty() }?.let { " · ${modShort(it)}" } ?: ""
            ModTag(L(currentModLang, "Бан", "Бан", "Banned") + until, pddRed)
        }
        if (u.optBoolean("muted")) ModTag(L(currentModLang, "Жаза алмайды", "Не может писать", "Muted"), Color(0xFFD97706))
    }
}

@Composable
internal fun ModTag(text: String, color: Color) {
    // RoundedCornerShape(50) is a percentage, which makes a pill shape.
    Text(text, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color).padding(horizontal = 7.dp, vertical = 2.dp))
}

@Composable
internal fun ModSection(title: String, content: @Composable () -> Unit) {
    Spacer(Modifier.height(14.dp))
    Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(4.dp))
    content()
}
