/*
 * Wraps a call to publish as a no-argument callback. Each invoke passes the same captured scope,
 * busy flag, images, view model, context and text.
 */
package com.solvovel.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class ComposerPublishAction(
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val images: SnapshotStateList<Uri>,
    val vm: AppViewModel,
    val context: Context,
    val text: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        publish(scope, busy, images, vm, context, text)
    }
}
