/*
 * Draws a full-screen call overlay from the view model's call manager. While the phase is Idle
 * nothing is drawn. Otherwise the peer's avatar and name appear above either an mm:ss timer or a
 * status line, then a row of round buttons. Ringing offers accept and decline, and accept first
 * makes sure the microphone permission is granted. Calling, connecting and active calls offer
 * mute, speaker and hang-up, whose colours follow the manager's muted and speaker flags.
 * CallButton pairs a 64 dp coloured circle with a label and picks the icon tint from that colour.
 */
package com.solvovel.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.solvovel.app.ui.CallManager.Phase
import com.solvovel.app.ui.theme.pddBlue
import com.solvovel.app.ui.theme.pddGreen
import com.solvovel.app.ui.theme.pddRed

/** The call screen over the app: ringing, calling, the running call with its timer, and the end. */
@Composable
fun CallOverlay(vm: AppViewModel) {
    val calls = vm.calls
    val lang = vm.language
    val context = LocalContext.current
    // Registered above the Idle return, so the launcher exists whatever the phase is. A grant
    // calls accept. A denial does nothing, and the call keeps ringing.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) calls.accept() }
    // Idle draws nothing at all, so the overlay is simply absent between calls.
    if (calls.phase == Phase.Idle) return
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)) {
            Avatar(calls.peerAvatar, 96.dp)
            Text(calls.peerName, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // Only the active phase shows elapsed time, split into minutes and seconds: 125
            // seconds gives 125 / 60 = 2 and 125 % 60 = 5, shown as 02:05. Every other phase shows
            // the manager's status text.
            Text(if (calls.phase == Phase.Active) "%02d:%02d".format(calls.seconds / 60, calls.seconds % 60) else calls.statusText, color = mutedColor(), fontSize = 16.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                when (calls.phase) {
                    Phase.Ringing -> {
                        CallButton(Icons.Filled.Call, L(lang, "Қабылдау", "Принять", "Accept"), pddGreen) {
                            // Accept goes straight through only if RECORD_AUDIO is already
                            // granted. Otherwise the permission dialog opens, and the launcher's
                            // callback accepts once the permission is granted.
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) calls.accept()
                            else micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }
                        CallButton(Icons.Filled.CallEnd, L(lang, "Қабылдамау", "Отклонить", "Decline"), pddRed) { calls.decline() }
                    }
                    // These three phases share one set of controls. The else branch covers any
                    // other non-idle phase and shows no buttons.
                    Phase.Calling, Phase.Connecting, Phase.Active -> {
                        // Mute and speaker turn pddBlue while on and fall back to the card colour
                        // while off.
                        CallButton(if (calls.muted) Icons.Filled.MicOff else Icons.Filled.Mic, L(lang, "Дыбыссыз", "Без звука", "Mute"), if (calls.muted) pddBlue else cardColor()) { calls.toggleMute() }
                        CallButton(Icons.AutoMirrored.Filled.VolumeUp, L(lang, "Динамик", "Динамик", "Speaker"), if (calls.speaker) pddBlue else cardColor()) { calls.toggleSpeaker() }
                        CallButton(Icons.Filled.CallEnd, L(lang, "Аяқтау", "Завершить", "Hang up"), pddRed) { calls.hangUp() }
                    }
                    else -> Unit
                }
            }
        }
    }
}

@Composable
private fun CallButton(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    // The whole column, circle and label together, is the click target.
    Column(Modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.size(64.dp).clip(CircleShape).background(color), contentAlignment = Alignment.Center) {
            // An off-state button drawn in the card colour gets the theme's onSurface tint so it
            // stays visible. Every other colour gets a white icon.
            Icon(icon, null, tint = if (color == cardColor()) MaterialTheme.colorScheme.onSurface else Color.White)
        }
        Text(label, fontSize = 13.sp)
    }
}
