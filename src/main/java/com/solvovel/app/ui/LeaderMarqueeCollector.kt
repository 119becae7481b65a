package com.solvovel.app.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Records the time of the latest interaction with the marquee.
internal class LeaderMarqueeCollector(
    private val lastTouch: MutableState<Long>,
) : FlowCollector<Interaction> {
    /**
     * Every interaction type stamps the wall-clock time; the value itself is ignored.
     */
    override suspend fun emit(value: Interaction) {
        lastTouch.value = System.currentTimeMillis()
    }
}
