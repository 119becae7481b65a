/*
 * Draws a duel's voice-chat controls as three sibling elements: a round microphone button, a round
 * speaker button and a short status caption. Every element reads its look from a DuelVoice
 * instance (micOn, noMic, speakerOn, phase, peerMuted). The buttons call that instance's toggleMic
 * and toggleSpeaker and change no state here, so the screen changes only when those DuelVoice
 * values change.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvovel.app.ui.theme.PddGreen
import com.solvovel.app.ui.theme.PddRed

// ═══════════════════════════════════════════════════════════════════
//  ПОКАЗ
// ═══════════════════════════════════════════════════════════════════

/** Голосовой чат дуэли: микрофон и громкая связь. Слева включение
 *  микрофона, следом переключатель динамика, рядом статус соединения. */
@Composable
internal fun VoiceControls(voice: DuelVoice, lang: String, peer: String) {
    // Микрофон: зелёный — включён, красный — выключен.
    Box(Modifier.size(52.dp).clip(CircleShape)
        .background(if (voice.micOn && !voice.noMic) PddGreen else PddRed.copy(alpha = 0.85f))
        .clickable(enabled = !voice.noMic) { voice.toggleMic() },
        contentAlignment = Alignment.Center) {
        // The icon uses the same test as the background, so noMic always shows MicOff in red even
        // while micOn is true, and the click is disabled then.
        Icon(if (voice.micOn && !voice.noMic) Icons.Filled.Mic else Icons.Filled.MicOff,
            null, tint = Color.White)
    }
    // Громкая связь: слушать соперника в открытую или в трубку.
    Box(Modifier.size(52.dp).clip(CircleShape)
        .background(if (voice.speakerOn) MaterialTheme.colorScheme.onBackground else cardColor())
        .clickable { voice.toggleSpeaker() },
        contentAlignment = Alignment.Center) {
        // The colours invert with the state. When the speaker is on, the circle is filled with
        // onBackground and the icon is tinted with background. When it is off, the circle uses
        // cardColor and the icon uses onSurface.
        Icon(if (voice.speakerOn) Icons.AutoMirrored.Filled.VolumeUp else Icons.Filled.Hearing,
            null, tint = if (voice.speakerOn) MaterialTheme.colorScheme.background
            else MaterialTheme.colorScheme.onSurface)
    }
    // Статус — не больше двух строк, чтобы было понятно, что происходит с каналом.
    Column(Modifier.widthIn(max = 150.dp), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        // Branch order matters. A missing microphone overrides every phase. The peer-muted check
        // must come before the plain Connected branch, or it could never match. For example,
        // Connected with peerMuted true gives "$peer muted" in mutedColor.
        val (text, color) = when {
            voice.noMic -> L(lang, "Микрофонға рұқсат жоқ",
                "Нет доступа к микрофону", "No microphone access") to PddRed
            voice.phase == DuelVoice.Phase.Connected && voice.peerMuted ->
                L(lang, "$peer микрофонды өшірді",
                    "$peer выключил(а) микрофон", "$peer muted") to mutedColor()
            voice.phase == DuelVoice.Phase.Connected ->
                L(lang, "Дауыс қосулы", "Голосовая связь", "Voice on") to PddGreen
            // Any phase other than Connected or Failed falls through to the connecting message.
            voice.phase == DuelVoice.Phase.Failed ->
                L(lang, "Дауыс қосылмады", "Голос не подключился", "Voice failed") to PddRed
            else ->
                L(lang, "Дауыс қосылуда…", "Подключаем голос…", "Connecting voice…") to mutedColor()
        }
        // Within the 150 dp limit, a long peer name in the muted message is cut off after the
        // second line.
        Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
    }
}
