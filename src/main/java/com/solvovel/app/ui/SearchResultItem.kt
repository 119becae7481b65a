/*
 * Renders one user row in a lazy list: avatar with presence, username, an add-friend button and a
 * message button. Both buttons launch work on the caller's scope, run it on the IO dispatcher
 * through the view model, and then write into the shared snapshot lists and loaded flag the caller
 * passed in. Adding falls back to accepting a request when the send fails with one exact error
 * text, and messaging navigates first and then reloads the lists.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvovel.app.data.MessageRequest
import com.solvovel.app.data.SocialUser
import com.solvovel.app.data.messageRequests
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Row content for one user in the chats list. */
class SearchResultItem(
    private val items: List<SocialUser>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val requests: SnapshotStateList<SocialUser>,
    private val friends: SnapshotStateList<SocialUser>,
    private val messageRequests: SnapshotStateList<MessageRequest>,
    private val loaded: MutableState<Boolean>,
    private val lang: String,
) {
    /**
     * Called once per visible row with that row's index, which must be within items or the lookup
     * throws.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            PresenceAvatar(item.avatarUrl, item.online)
            // The weight lets the name take all width left over after the avatar and buttons.
            Text(item.username, modifier = Modifier.weight(1f))
            // Keyed on scope, view model and item, so the click lambda is rebuilt only when one of
            // them changes; the captured lists are not keys.
            val addFriend: () -> Unit = remember(scope, vm, item) {
                {
                    scope.launch {
                        withContext(Dispatchers.IO) {
                            val (ok, error) = vm.sendFriendRequest(item.id)
                            // Only a failure with exactly this error string switches to accepting
                            // a request from the same user; any other error goes to the else
                            // branch.
                            if (!ok && error == "Запрос уже отправлен") {
                                val (acceptOk, _) = vm.acceptFriendRequest(item.id)
                                if (acceptOk) {
                                    requests.removeAll { it.id == item.id }
                                    // The presence check keeps repeated taps from adding the same
                                    // user to friends twice.
                                    if (friends.none { it.id == item.id }) friends.add(item)
                                } else {
                                    // Both lists are fetched before either is cleared, so neither
                                    // list is emptied until fresh data has arrived.
                                    val refreshedRequests = vm.api.messageRequests()
                                    val refreshedFriends = vm.listFriends()
                                    messageRequests.clear()
                                    messageRequests.addAll(refreshedRequests)
                                    friends.clear()
                                    friends.addAll(refreshedFriends)
                                    loaded.value = true
                                }
                            } else {
                                // Any other outcome, a successful send included, sets loaded to
                                // false.
                                loaded.value = false
                            }
                        }
                    }
                }
            }
            Button(onClick = addFriend, colors = ButtonDefaults.buttonColors()) {
                AddFriendButtonLabel(lang).invoke()
            }
            val message: () -> Unit = remember(scope, vm, item) {
                {
                    scope.launch {
                        withContext(Dispatchers.IO) {
                            // The first message to a non-friend becomes their message request.
                            vm.push(Route.Conversation(item))
                            // Runs after navigation, with the same fetch-then-replace order as the
                            // add action.
                            val refreshedRequests = vm.api.messageRequests()
                            val refreshedFriends = vm.listFriends()
                            messageRequests.clear()
                            messageRequests.addAll(refreshedRequests)
                            friends.clear()
                            friends.addAll(refreshedFriends)
                            loaded.value = true
                        }
                    }
                }
            }
            IconButton(onClick = message) {
                MessageButtonIcon().invoke()
            }
        }
    }
}
