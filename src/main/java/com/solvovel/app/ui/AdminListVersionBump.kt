package com.solvovel.app.ui

import androidx.compose.runtime.MutableState

/** Increments the admin list's version counter. */
internal class AdminListVersionBump(
    private val version: MutableState<Int>,
) : () -> Unit {
    override operator fun invoke() {
        // Each call writes a new value, so readers of this state recompose.
        version.value = version.value + 1
    }
}
