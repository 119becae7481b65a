/*
 * Wraps sending a news post as a reusable no-argument callback. It holds the screen's draft state
 * (text, images, video, file), the message list and the posting flag, and hands all of them to
 * newsScreenSend on every call.
 */
package com.solvovel.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.Attachment
import com.solvovel.app.data.RoomMessage
import kotlinx.coroutines.CoroutineScope

internal class NewsSendAction(
    private val images: SnapshotStateList<Uri>,
    private val scope: CoroutineScope,
    private val text: MutableState<String>,
    private val video: MutableState<Attachment?>,
    private val file: MutableState<Attachment?>,
    private val vm: AppViewModel,
    private val context: Context,
    private val messages: SnapshotStateList<RoomMessage>,
    private val canPost: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The state holders themselves are passed, not their values, so each call works on the
        // draft as it stands at that moment.
        newsScreenSend(images, scope, text, video, file, vm, context, messages, canPost)
    }
}
