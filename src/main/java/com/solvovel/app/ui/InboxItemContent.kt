/*
 * Renders one support inbox row from a list of JSON thread objects. An instance serves as a lazy
 * list item content lambda: the list calls invoke with each index, the row reads that thread's
 * nested user object, and a tap passes the whole thread object to onOpen.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Body of one support inbox row: avatar, user name with unread mark,
 * last message and optional AI reason, followed by a divider.
 */
class InboxItemContent(
  private val items: List<JSONObject>,
  private val onOpen: (JSONObject) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

  /**
   * The index must lie within items, so the lazy list has to be built with items.size as its
   * count, or items[index] throws.
   */
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val t = items[index]
    val u = t.optJSONObject("user")
    // Keyed on onOpen and t, so recomposition reuses the same click lambda until the callback or
    // the thread changes.
    val onClick = remember(onOpen, t) { { onOpen(t) } }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
      // An empty avatar URL is treated as no avatar.
      Avatar(u?.optString("avatar_url")?.takeIf { it.isNotEmpty() }, 40.dp)
      Column(Modifier.weight(1f)) {
        // A thread with no user object still renders, showing a bare "@".
        val uname = u?.optString("username") ?: ""
        val uMark = if (t.optBoolean("unread")) "  ●" else ""
        Text("@$uname$uMark", fontWeight = FontWeight.Bold)
        Text(t.optString("last"), color = mutedColor(), fontSize = 13.sp, maxLines = 2)
        // optString returns an empty string when reason is absent, which hides the AI line.
        val reason = t.optString("reason")
        if (reason.isNotEmpty()) {
          Text(
              "ИИ: ${t.optString("reason")}",
              color = Color(0xFF7C3AED),
              fontSize = 11.sp,
              maxLines = 2,
          )
        }
      }
    }
    // The divider sits outside the Row, so every item, including the last, ends with one.
    HorizontalDivider(color = MaterialTheme.colorScheme.outline)
  }
}
