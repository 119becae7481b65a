/*
 * Builds the subscription screen, where a user picks a weekly or monthly plan, pays by manual card
 * transfer, and submits the sender's name for an admin to check. PaywallScreen reads prices, card
 * details and any pending plan from the view model's dashboard access data. PlanCards reports the
 * chosen plan key back into the screen's local state, which reveals the transfer section.
 * Submitting calls the view model's upload method in a coroutine and routes failures to its error
 * display. While a plan is pending, only a waiting notice is shown. NicknameLine and LegalLinks
 * are independent helpers, and LegalLinks is also placed under the plan cards.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.ui.theme.pddBlue
import kotlinx.coroutines.launch

const val SUBSCRIPTION_UI_VISIBLE = true

// Subscription plan cards.
@Composable
fun PlanCards(lang: String, weekPrice: Int, monthPrice: Int, onSubscribe: (String) -> Unit) {
    // Both cards get weight(1f), so they split the row width equally whatever their text lengths,
    // and Top alignment keeps their titles level when one card grows taller.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The key passed to onSubscribe, "week" or "month", is stored by PaywallScreen and travels
        // unchanged into the payment upload as its plan.
        PlanCard(
            lang = lang,
            title = L(lang, "Апталық", "Недельная", "Weekly"),
            price = weekPrice,
            subtitle = L(lang, "7 күнге", "на 7 дней", "for 7 days"),
            onClick = { onSubscribe("week") },
            modifier = Modifier.weight(1f)
        )
        PlanCard(
            lang = lang,
            title = L(lang, "Айлық", "Месячная", "Monthly"),
            price = monthPrice,
            subtitle = L(lang, "1 айға", "на 1 месяц", "for 1 month"),
            onClick = { onSubscribe("month") },
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun PlanCard(lang: String, title: String, price: Int, subtitle: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val ink = MaterialTheme.colorScheme.onBackground
    // The border is applied before the padding, so the 18dp rounded outline sits at the card's
    // edge and the 16dp padding falls inside it; the caller's modifier, here the row weight, comes
    // first.
    Column(
        modifier = modifier.border(1.dp, ink, RoundedCornerShape(18.dp)).padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = ink)
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
            // Groups thousands with "%,d" and then swaps commas for spaces: under a locale that
            // groups with commas, 12500 becomes "12,500" and then "12 500 ₸".
            Text("${String.format("%,d", price).replace(',', ' ')} ₸", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = ink)
        }
        Text(subtitle, fontSize = 12.sp, color = mutedColor())
        // The feature list is fixed text, identical on every card regardless of plan or price.
        listOf(
            L(lang, "1400+ сұрақ", "1400+ вопросов", "1400+ questions"),
            L(lang, "40 сұрақтық тесттер", "Тесты по 40 вопросов", "40-question tests"),
            L(lang, "Толық статистика", "Полная статистика", "Full statistics"),
            L(lang, "Видео түсіндірме", "Видео-объяснения", "Video explanations")
        ).forEach { feature -> Text("• $feature", fontSize = 13.sp, color = mutedColor()) }
        // The colours are inverted from the card, with the fill taking the text colour and the
        // label taking the background colour, so the button contrasts with the outlined card.
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().height(46.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ink, contentColor = MaterialTheme.colorScheme.background)
        ) {
            Text(L(lang, "Подписаться", "Подписаться", "Subscribe"), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun PaywallScreen(vm: AppViewModel) {
    val lang = vm.language
    // While dashboard is null the composable returns before emitting anything, so no scaffold or
    // top bar is drawn.
    val access = vm.dashboard?.access ?: return
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // plan holds the chosen key, and empty means none has been picked yet; plan, payer and
    // submitting live in remember, so they survive recomposition but reset when the screen leaves
    // the composition.
    var plan by remember { mutableStateOf("") }
    var payer by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    // A non-null pendingPlan means a payment is awaiting review; the plans and the transfer form
    // are then replaced by a notice, so no second submission can start from this screen.
    val pending = access.pendingPlan != null

    Scaffold(
        topBar = { ScreenTopBar(L(lang, "Подписка", "Подписка", "Subscription"), { vm.pop() }) },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if (pending) {
                SectionCard {
                    Text(L(lang, "Төлеміңіз тексерілуде", "Оплата проверяется", "Payment is being checked"), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(L(lang, "Аударымды админ тексергеннен кейін подписка қосылады.", "Подписка включится после проверки перевода администратором.", "The subscription starts after the admin checks the transfer."), fontSize = 13.sp, color = mutedColor())
                }
            } else {

                // ── Subscription plans ───────────────────────────────────────────
                PlanCards(lang, access.weekPrice, access.monthPrice, onSubscribe = { plan = it })

                LegalLinks(lang)

                // ── Kaspi transfer flow ──────────────────────────────────────────
                if (plan.isNotEmpty()) {
                    SectionCard {
                        Text(L(lang, "Kaspi арқылы аударыңыз", "Переведите через Kaspi", "Transfer via Kaspi"), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                // The card number is shown as stored, spaces included; the copy
                                // button beside it strips them, so "1234 5678 9012 3456" reaches
                                // the clipboard as "1234567890123456".
                                Text(access.kaspiCard, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                                Text(access.kaspiOwner, fontSize = 13.sp, color = mutedColor())
                            }
                            // Copies only the digits of the card number
                            IconButton(onClick = { clipboard.setText(AnnotatedString(access.kaspiCard.filter(Char::isDigit))) }) {
                                Icon(Icons.Filled.ContentCopy, contentDescription = null)
                            }
                        }
                        Text(
                            L(lang, "Аударған соң төменде аударушының атын жазып, жіберіңіз.", "После перевода укажите имя отправителя ниже и отправьте.", "After the transfer, enter the sender's name below and submit."),
                            fontSize = 13.sp,
                            color = mutedColor()
                        )
                    }
                    // Input is cut to its first 80 characters on every change, so longer pasted
                    // text is truncated rather than rejected.
                    OutlinedTextField(
                        value = payer,
                        onValueChange = { payer = it.take(80) },
                        label = { Text(L(lang, "Kaspi аударушының аты (мысалы: Азамат Б.)", "Имя отправителя в Kaspi (например: Азамат Б.)", "Sender name in Kaspi (e.g. Azamat B.)")) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                    // submitting is raised before the launch, so the button disables at once and a
                    // second tap cannot start a parallel upload; it is lowered after the result on
                    // both paths. Enabling needs at least two characters after trimming: "  A "
                    // trims to length 1 and keeps the button off, while "Al" turns it on.
                    Button(
                        onClick = {
                            submitting = true
                            scope.launch {
                                // Only the plan and the sender name are filled in, and the file
                                // and transaction fields go as null. Success clears the typed
                                // name, failure is handed to vm.showError, and the plan stays
                                // selected either way.
                                vm.uploadFullAccessPayment(fileUrl = null, filename = null, plan = plan, kaspiTxnRef = null, payerName = payer)
                                    .onSuccess { payer = "" }
                                    .onFailure { vm.showError(it) }
                                submitting = false
                            }
                        },
                        enabled = !submitting && payer.trim().length >= 2,
                        modifier = Modifier.fillMaxWidth().height(54.dp),
                        colors = ButtonDefaults.buttonColors()
                    ) { Text(L(lang, "Төледім, тексеруге жіберу", "Я оплатил, отправить на проверку", "I paid, send for review"), fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}

@Composable
fun NicknameLine(nickname: String, tier: String?) {
    // A null tier shows only the nickname; otherwise a green "~ premium (tier)" label follows it
    // after an 8dp gap.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text(nickname, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        tier?.let {
            Text("~ premium ($it)", modifier = Modifier.padding(start = 8.dp), fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color(0xFF16A34A))
        }
    }
}

/** Privacy Policy and standard Apple EULA links. */
@Composable
fun LegalLinks(lang: String) {
    // Each text hands its fixed address to the platform URI handler when tapped; the two share one
    // full-width row with 16dp spacing.
    val uri = LocalUriHandler.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            L(lang, "Пайдалану шарттары (EULA)", "Условия использования (EULA)", "Terms of Use (EULA)"),
            fontSize = 12.sp,
            color = pddBlue,
            modifier = Modifier.clickable { uri.openUri("https://www.apple.com/legal/internet-services/itunes/dev/stdeula/") }
        )
        Text(
            L(lang, "Құпиялық саясаты", "Политика конфиденциальности", "Privacy Policy"),
            fontSize = 12.sp,
            color = pddBlue,
            modifier = Modifier.clickable { uri.openUri("https://pddtest.example/privacy.php") }
        )
    }
}
