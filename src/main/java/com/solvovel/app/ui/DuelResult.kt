/*
 * Shows the end-of-duel screen as one centered full-screen column. The outcome comes from
 * comparing the two scores. It then picks the icon, its tint and a headline in the chosen
 * language, followed by the raw score and a button that hands control back through onDashboard.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Within this file this colour is used only to tint the icon when the player loses.
 */
private val OrangeAccent = Color(0xFFFF9500)

@Composable
internal fun DuelResult(lang: String, myScore: Int, opponentScore: Int, onDashboard: () -> Unit) {
    // Example: 3 vs 5 leaves both flags false, so the loss branches apply. 4 vs 4 sets draw, which
    // each when below checks before win.
    val win = myScore > opponentScore; val draw = myScore == opponentScore
    Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // The null content description leaves the icon without an accessibility label, so the text
        // below carries the meaning.
        Icon(if (draw) Icons.Filled.Flag else Icons.Filled.EmojiEvents, null, modifier = Modifier.size(72.dp),
            tint = when { draw -> Color.Gray; win -> Color(0xFFFFCC00); else -> OrangeAccent })
        Spacer(Modifier.height(18.dp))
        Text(
            when { draw -> L(lang, "Тең ойын", "Ничья", "Draw"); win -> L(lang, "Сіз жеңдіңіз!", "Вы победили!", "You won!"); else -> L(lang, "Қарсылас жеңді", "Победил соперник", "Opponent won") },
            fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(10.dp))
        // The player's score is shown first and the opponent's second.
        Text("$myScore : $opponentScore", fontSize = 44.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        // No state is kept here, so the caller's onDashboard decides what happens after the tap.
        PrimaryButton(tr("dashboard", lang), onDashboard)
    }
}
