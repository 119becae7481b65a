/*
 * Bundles a plate with an optional pick callback as a no-argument action.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.PlateInfo

private class PlatePickAction(
    private val onPick: ((PlateInfo) -> Unit)?,
    private val pl: PlateInfo,
) : () -> Unit {
    override fun invoke() {
        onPick?.invoke(pl)
    }
}
