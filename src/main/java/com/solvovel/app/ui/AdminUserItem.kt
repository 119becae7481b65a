/*
 * Draws one tappable user row with a bold @username and a muted line of nickname and points, then
 * a divider.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

@Composable
internal fun LazyItemScope.AdminUserItem(
    items: List<JSONObject>,
    index: Int,
    onOpen: (Int) -> Unit,
) {
  // The index must be within items, or this lookup throws.
  val user = items[index]
  // A tap anywhere across the full width passes the user's id to onOpen; optInt gives 0 if id is
  // absent.
  Column(
      Modifier.fillMaxWidth().clickable { onOpen(user.optInt("id")) }.padding(14.dp),
  ) {
    Text("@${user.optString("username")}", fontWeight = FontWeight.Bold)
    // For example, nickname Ann with 120 points shows "Ann · 120 PP".
    Text(
        "${user.optString("nickname")} · ${user.optInt("points")} PP",
        color = mutedColor(),
        fontSize = 12.sp,
    )
  }
  HorizontalDivider(color = MaterialTheme.colorScheme.outline)
}
