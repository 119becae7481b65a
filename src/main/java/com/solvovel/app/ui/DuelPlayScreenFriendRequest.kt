/*
 * Sends a friend request to the given user and stores the outcome in a Compose state string;
 * failures go to the view model's error reporting.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.SocialUser
import com.solvovel.app.data.friendRequest

internal suspend fun sendFriendRequest(model: AppViewModel, user: SocialUser, friendSent: MutableState<String?>) {
    val result = runCatching { model.api.friendRequest(user.id) }
    // Any successful reply other than "friends" is shown as "pending".
    if (result.isSuccess) friendSent.value = if (result.getOrThrow() == "friends") "friends" else "pending"
    result.exceptionOrNull()?.let { model.reportError(it) }
}
