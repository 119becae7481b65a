package com.solvovel.app.ui

import androidx.compose.runtime.MutableState

/** Increments the admin list's version counter. */
internal class AdminListVersionBump(
    private val versionDelegate: MutableState<Int>,
) : () -> Unit {
    override operator fun invoke() {
        // Each call writes a new value, so readers of this state recompose.
        versionDelegate.value = versionDelegate.value + 1
    }
}
