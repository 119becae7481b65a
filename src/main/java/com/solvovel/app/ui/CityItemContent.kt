/*
 * Renders one city-and-count pair as a filter chip. The chip is selected while the city equals the
 * shared city state, and its label shows the count.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class CityItemContent(
    private val items: List<Any?>,
    private val cityDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Only the Pair type is checked at runtime, because the String and Int arguments are
        // erased.
        val pair = items[index] as Pair<String, Int>
        val (city, count) = pair
        // The click handler is keyed on the city name only.
        val onClick = remember(city) { cityChipClick(city, cityDelegate) }
        FilterChip(
            selected = cityDelegate.value == city,
            onClick = onClick,
            label = { cityChipLabel(city, count) },
        )
    }
}
