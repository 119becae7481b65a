/*
 * Renders one lazy-list row for a blocked user, with an Unblock button. The click launches a
 * coroutine in the caller's scope that calls the unblock API. Only if that call succeeds does it
 * remove the user from the observed list, so the row recomposes away. Any exception goes to the
 * view model's error reporting.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvovel.app.data.SocialUser
import com.solvovel.app.data.unblockUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.BlockedUserItem(
    index: Int,
    items: List<SocialUser>,
    scope: CoroutineScope,
    vm: AppViewModel,
    users: SnapshotStateList<SocialUser>,
    lang: String,
) {
    // index must lie within items; an out-of-range index throws here.
    val u = items[index]
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(u.avatarUrl)
        Text(u.username, modifier = Modifier.weight(1f))
        OutlinedButton(
            onClick = {
                scope.launch {
                    try {
                        vm.api.unblockUser(u.id)
                        // remove matches by equality and drops only the first match; nothing
                        // changes if u is absent.
                        users.remove(u)
                    } catch (e: Exception) {
                        vm.reportError(e)
                    }
                }
            },
        ) { Text(L(lang, "Шығару", "Разблокировать", "Unblock")) }
    }
}
