/*
 * Renders one entry of a lazily built list as a column with a bold heading, a one-line summary of
 * all non-null JSON fields, and a divider. Only when key is "listings" does it add buttons that
 * toggle activity or delete the entry. The class is itself a composable function of item scope and
 * index, so a lazy list can call it once per index. Entries are read from items, and the buttons
 * change rows, the shared snapshot list, only after the server response reports ok, so the list
 * recomposes.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Row content of the admin loose list: title, field summary and, for listings, actions. */
class LooseListItem(
    val items: List<Any>,
    val key: String,
    val scope: kotlinx.coroutines.CoroutineScope,
    val vm: AppViewModel,
    val action: String,
    val rows: androidx.compose.runtime.snapshots.SnapshotStateList<JSONObject>,
    val lang: String
) :
    @Composable (LazyItemScope, Int) -> Unit {
        @Composable
        override fun invoke(itemScope: LazyItemScope, index: Int) {
            // Every element of items must be a JSONObject, or this cast throws.
            val x = items[index] as JSONObject
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The heading falls back to "title" when "name" is missing or empty, because
                // optString returns "" for a missing key.
                Text(
                    x.optString("name").ifEmpty { x.optString("title") },
                    fontWeight = FontWeight.Bold
                )
                // Fields appear in the object's key order as "key: value", separated by " · ". For
                // example, {"id":3,"city":null,"price":50} becomes "id: 3 · price: 50".
                Text(
                    x.keys().asSequence()
                        .filter { !x.isNull(it) }
                        .joinToString(" · ") { "$it: ${x.opt(it)}" },
                    color = mutedColor(),
                    fontSize = 12.sp
                )
                if (key == "listings") Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The label names the state the click will switch to. An entry with no
                    // is_active counts as active, so it reads "Inactive".
                    TextButton(
                        onClick = {
                            scope.launch {
                                // Copying through toString leaves x unchanged, so indexOf(x) can
                                // still find it in rows. Only the copy is flipped and sent.
                                val item = JSONObject(x.toString())
                                item.put("is_active", !item.optBoolean("is_active", true))
                                val ok = vm.api("POST", "/api/admin?action=saveListing", item).getBoolean("ok")
                                // Replacing the element in the snapshot list redraws the row with
                                // its new state. If ok is false, or an earlier tap has replaced x
                                // already, nothing changes.
                                if (ok) rows.indexOf(x).takeIf { it >= 0 }?.let { rows[it] = item }
                            }
                        }
                    ) { Text(if (x.optBoolean("is_active", true)) "Inactive" else "Active") }
                    TextButton(
                        onClick = {
                            scope.launch {
                                // Only the id is sent, and the row is removed locally only when
                                // the response's ok is true.
                                if (
                                    vm.api(
                                        "POST",
                                        "/api/admin?action=deleteListing",
                                        JSONObject().put("id", x.optString("id"))
                                    ).getBoolean("ok")
                                ) {
                                    rows.remove(x)
                                }
                            }
                        }
                    ) { Text(L(lang, "Жою", "Удалить", "Delete"), color = Color(0xFFE5484D)) }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            }
        }
    }
