/*
 * Draws one category card in a lazy grid; tapping the card writes its category into the shared
 * selected state for whoever holds that state.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyGridItemScope.CategoryItem(items: List<com.solvovel.app.data.CategoryInfo>, index: Int, selected: MutableState<com.solvovel.app.data.CategoryInfo?>, lang: String) {
    // The index must be valid for items, or this throws before anything is drawn.
    val item = items[index]
    // Clip comes before background and clickable so the fill and touch feedback follow the rounded
    // corners; padding comes last so the whole card stays tappable.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(cardColor())
            .clickable { selected.value = item }
            .padding(14.dp),
        contentAlignment = Alignment.TopStart
    ) { Text(categoryLabel(item.slug, lang), fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
}
