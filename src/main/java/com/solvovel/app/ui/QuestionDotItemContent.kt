/*
 * Draws one numbered, clickable circle in a lazy list of question dots. The constructor holds the
 * shared question list, picks, current question and review flag, and invoke draws the item at a
 * given lazy index.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.Picked
import com.solvovel.app.ui.theme.PddBlue
import com.solvovel.app.ui.theme.PddGreen
import com.solvovel.app.ui.theme.PddRed

class QuestionDotItemContent(
    private val items: List<Int>,
    private val picks: Map<Int, Picked>,
    private val current: Int,
    private val review: Boolean,
    private val onSelect: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // items turns the lazy index into a question number, and that number is the key for
            // both picks and current.
            val i = items[index]
            val p = picks[i]
            // The order of cases matters. Outside review, the current dot is blue even when it has
            // been answered. In review, an answered current dot shows green or red, so a current
            // question 4 with a wrong pick is red.
            val dotColor = when {
                i == current && !review -> PddBlue
                p != null -> if (p.correct) PddGreen else PddRed
                i == current -> PddBlue
                else -> cardColor()
            }
            Box(
                Modifier.size(30.dp)
                    .clip(CircleShape)
                    .background(dotColor)
                    .clickable(onClick = remember(onSelect, i) { { onSelect(i) } }),
                contentAlignment = Alignment.Center,
            ) {
                val fg =
                    if (i == current || p != null) {
                        Color.White
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    }
                // The zero-based question number is shown one-based, so question 0 reads 1.
                Text("${i + 1}", color = fg, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
