/*
 * Click callback that removes the image at a fixed index. An index outside the list makes removeAt
 * throw.
 */
package com.solvovel.app.ui

import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class RemoveImageAction(
    val images: SnapshotStateList<Uri>,
    val index: Int
) : () -> Unit {
    override fun invoke() {
        images.removeAt(index)
    }
}
