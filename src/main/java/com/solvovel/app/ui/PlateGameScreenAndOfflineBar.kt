/*
 * Runs a plate game screen that loads the coin balance and the claim cost once, spins for a random
 * plate on the server, and lets the user keep a free plate by typing a region code. One set of
 * remembered state variables is shared by the spin card's click handler, claim(), and the cards
 * that render the result. The busy flag lets only one server call run at a time. Claiming sets
 * claimed, which locks the spin card for as long as this screen stays composed. A separate
 * composable draws a banner while the device is offline.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.composables.icons.lucide.Car
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.RotateCcw
import com.solvovel.app.data.PlateSpin
import com.solvovel.app.data.plateClaim
import com.solvovel.app.data.plateSpin
import com.solvovel.app.data.plateStatus
import kotlinx.coroutines.launch

/**
 * Every value below lives in remember, so it survives recomposition but resets each time the
 * screen leaves the composition and comes back.
 */
@Composable
fun PlateGameScreen(vm: AppViewModel) {
    val lang by vm.lang.collectAsState()
    val scope = rememberCoroutineScope()
    var balance by remember { mutableStateOf(0) }
    // Starts at 40 so the labels show a price before the status call returns; if that call fails,
    // the price stays 40.
    var cost by remember { mutableStateOf(40) }
    // Null means no plate is shown. A non-null value drives the result card and the button labels.
    var rolled by remember { mutableStateOf<PlateSpin?>(null) }
    var region by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var claimed by remember { mutableStateOf(false) }

    // The Unit key makes this load run once on entry. Any failure is swallowed, so balance stays 0
    // and cost stays 40. Casting to Number and then calling toInt accepts both integer and
    // floating JSON values.
    LaunchedEffect(Unit) {
        try {
            val s = plateStatus(vm.api)
            balance = (s["balance"] as Number).toInt()
            cost = (s["cost"] as Number).toInt()
        } catch (_: Exception) { }
    }

    // Checks the region code (a single digit gets a leading zero), then claims the rolled plate on the server.
    fun claim() {
        // Because busy is set before the coroutine starts, a second tap during a pending claim is
        // rejected here.
        if (busy || rolled == null) return
        busy = true
        scope.launch {
            try {
                // A single digit gets padded, so "7" becomes "07". "21" fails the range check and
                // "007" fails the length check. "00" parses to 0 and is rejected.
                val code = if (region.length == 1) "0$region" else region
                val num = code.toIntOrNull()
                if (num == null || num !in 1..20 || code.length != 2) {
                    message = L(lang,
                        "Нөмірді алу үшін аймақ кодын жазыңыз (01–20).",
                        "Чтобы забрать номер, впишите код региона (01–20).",
                        "Type the region code (01–20) to keep the plate.")
                    // The early return skips the busy reset at the end of the coroutine, so it has
                    // to happen here or the screen would stay busy.
                    busy = false
                    return@launch
                }
                // Writes the normalized code back, so the field shows "07" after the user typed
                // "7".
                region = code
                // Only the second component of the result is used, as the authoritative new
                // balance.
                val (_, newBalance) = plateClaim(vm.api, code)
                balance = newBalance
                claimed = true
                // Clearing rolled hides the result card. The claimed flag keeps the spin card
                // disabled and labelled as claimed.
                rolled = null
                message = L(lang,
                    "Нөмір сіздікі болды! Профильде бекітуге болады.",
                    "Номер ваш! Его можно закрепить в профиле.",
                    "The plate is yours! You can pin it in your profile.")
                // Lets other screens pick up the new balance and plate.
                vm.refreshDashboard()
            } catch (e: Exception) {
                val m = e.message ?: ""
                // Errors are sorted by substrings of the exception message. A region error keeps
                // the rolled plate so the user can correct the code and retry. Any other error
                // drops the plate, which forces a new spin.
                if (!m.contains("region")) rolled = null
                // Branch order matters: a message containing both "points" and "region" is
                // reported as a coin shortage.
                message = when {
                    m.contains("points") -> L(lang,
                        "Алу үшін 100 монета керек.",
                        "Нужно 100 монет, чтобы забрать.",
                        "You need 100 coins to keep it.")
                    m.contains("taken") -> L(lang,
                        "Бұл нөмірді (осы аймақпен) басқа ойыншы алып қойды.",
                        "Этот номер (с этим регионом) уже забрал другой игрок.",
                        "Another player owns this plate with this region.")
                    m.contains("region") -> L(lang,
                        "Аймақ кодын тексеріңіз (01–20).",
                        "Проверьте код региона (01–20).",
                        "Check the region code (01–20).")
                    else -> L(lang,
                        "Қате шықты, қайталап көріңіз.",
                        "Ошибка, попробуйте ещё раз.",
                        "Something went wrong, try again.")
                }
            }
            // Runs after both success and a caught failure, so busy is always cleared except on
            // the validation path, which clears it itself.
            busy = false
        }
    }

    // Going back switches the view model's main tab to home rather than popping a navigation
    // stack.
    Screen(backKey = "home", onBack = { vm.mainTab = "home" }) {
        Column(Modifier.fillMaxSize().padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Lucide.Car, null, tint = Grad.BlueAccent, modifier = Modifier.size(28.dp))
            Text(L(lang, "Гос-номер", "Гос-номер", "Number plate"), color = Grad.NavyDeep,
                fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
            // $cost is read at composition time, so the text updates once the status load replaces
            // the default.
            Text(
                L(lang,
                    "Аудан кодын 1–20 аралығын бол (мыс. 21). $cost монетаға алуға болады.",
                    "Выбери код района 1–20 (напр. 21). Можно забрать за $cost монет.",
                    "Pick a district code 1–20 (e.g. 21). Could be yours for $cost coins."),
                color = Grad.GraySecondary, fontSize = 12.sp,
                textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp, bottom = 4.dp))
            Text(L(lang, "Тиын: $balance", "Монеты: $balance", "Coins: $balance"),
                color = Grad.BlueAccent, fontSize = 12.sp, modifier = Modifier.padding(bottom = 14.dp))

            GradCard(radius = 18, padding = PaddingValues(16.dp),
                modifier = Modifier.fillMaxWidth().height(92.dp).clickable(enabled = !busy && !claimed) {
                    if (busy || claimed) {
                        return@clickable
                    }
                    busy = true
                    // Clears the previous outcome text before a new spin.
                    message = ""
                    scope.launch {
                        try {
                            val res = plateSpin(vm.api)
                            // The response map is cast without checks. A missing or wrong-typed
                            // "plate" entry throws and ends up in the generic error message. The
                            // returned balance replaces the local value.
                            rolled = res["plate"] as PlateSpin
                            balance = (res["balance"] as Number).toInt()
                            // A taken plate stays displayed, but the region input and claim button
                            // are hidden because of the check on !r.taken.
                            if (rolled!!.taken) {
                                message = L(lang,
                                    "Бұл номер алынған. Басқаны айналдырыңыз!",
                                    "Этот номер уже забрали. Кручу другой!",
                                    "That plate is taken. Spin again!")
                            }
                        } catch (_: Exception) { message = L(lang,
                            "Қате, кейінірек қайталаңыз.",
                            "Ошибка, попробуйте позже.",
                            "Error, please try later.") }
                        busy = false
                    }
                }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Lucide.RotateCcw, null, tint = Color.White, modifier = Modifier.size(22.dp))
                    Text(
                        when {
                            // Label priority is claimed, then busy, then idle. While busy,
                            // "Checking" appears when a plate is already rolled, which covers both
                            // a re-spin and a pending claim.
                            claimed -> "✅ ${L(lang, "Алынды", "Забрали", "Claimed")}"
                            busy -> if (rolled == null) L(lang, "Айналдырудамыз...", "Кручу...", "Spinning...")
                                    else L(lang, "Тексеруде...", "Проверка...", "Checking...")
                            else -> if (rolled == null) L(lang, "Айналдыр/Тексер", "Кручу", "Spin to check")
                                    else L(lang, "Қайта айналдыр", "Повторить", "Spin again")
                        },
                        color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 8.dp))
                }
            }

            if (rolled != null) {
                // Captures the current plate as the non-null r, so the whole card reads one
                // consistent value.
                rolled!!.let { r ->
                    GradCard(radius = 14, padding = PaddingValues(12.dp),
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(r.plate, color = Grad.BlueAccent, fontSize = 18.sp,
                                fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace)
                            Text(
                                when {
                                    claimed -> L(lang, "✅ Осы нөмір — сенікі!", "✅ Этот номер твой!", "✅ This plate is yours!")
                                    r.taken -> L(lang, "❌ Бұл нөмір алынған.", "❌ Этот номер уже взят.", "❌ This plate is taken.")
                                    else -> L(lang, "✅ Осы нөмір бос!", "✅ Этот номер свободен!", "✅ This plate is free!")
                                },
                                color = when {
                                    // Claimed and free plates share the success colour; only taken
                                    // plates turn red.
                                    claimed -> Grad.Success
                                    r.taken -> Grad.ExpiredRed
                                    else -> Grad.Success
                                }, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

                            // Region entry and the claim button appear only for a free plate that
                            // has not been claimed yet.
                            if (!claimed && !r.taken) {
                                // Input is not filtered; any text is accepted here and validated
                                // later in claim().
                                BasicTextField(
                                    value = region, onValueChange = { region = it },
                                    singleLine = true,
                                    textStyle = TextStyle(color = Grad.NavyDeep, fontSize = 14.sp,
                                        textAlign = TextAlign.Center),
                                    modifier = Modifier.padding(top = 10.dp).fillMaxWidth()
                                        .background(Color(0xFFF1F5F9), RoundedCornerShape(10.dp))
                                        .padding(horizontal = 12.dp, vertical = 9.dp),
                                    decorationBox = { inner ->
                                        if (region.isEmpty()) {
                                            // The placeholder is drawn under the inner field only
                                            // while the region text is empty.
                                            Text(L(lang, "Аймақ коды (01–20)", "Код района (01–20)", "Region code (01–20)"),
                                                color = Grad.GrayLabel, fontSize = 14.sp, textAlign = TextAlign.Center)
                                        }
                                        inner()
                                    })

                                // The button is disabled while busy, and claim() checks busy again
                                // itself.
                                GradCard(radius = 10,
                                    padding = PaddingValues(horizontal = 18.dp, vertical = 9.dp),
                                    modifier = Modifier.padding(top = 10.dp).clickable(enabled = !busy) {
                                        claim()
                                    }) {
                                    Text(L(lang, "Нөмірді алу ($cost)", "Забрать номер ($cost)", "Keep plate ($cost)"),
                                        color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }

            if (message.isNotEmpty()) {
                // The message turns green after a successful claim. Spin and claim errors use the
                // subtitle colour.
                Text(message, color = if (claimed) Grad.Success else Grad.SubtitleLabel,
                    fontSize = 12.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 12.dp))
            }
        }
    }
}

// ===== Offline bar =====
@Composable
fun OfflineBar(isOffline: Boolean, lang: String) {
    // Draws nothing when online. When offline it shows a full-width, square-cornered banner above
    // the content.
    if (isOffline) {
        GradCard(radius = 0, padding = PaddingValues(vertical = 8.dp, horizontal = 14.dp),
            modifier = Modifier.fillMaxWidth()) {
            Text(L(lang,
                "Желіде жоқсыз — кэштегі деректер көрсетілуде",
                "Нет сети — показаны кэшированные данные",
                "You're offline — showing cached data"),
                color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }
    }
}
