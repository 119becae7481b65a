/*
 * Settings (language, theme, the display switches, the account actions) and the notification
 * preferences, which are read from and saved to the server.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.NotificationPrefs
import com.solvovel.app.data.hideRating
import com.solvovel.app.data.notificationPrefs
import com.solvovel.app.data.setNotificationPrefs
import com.solvovel.app.ui.theme.pddGreen
import com.solvovel.app.ui.theme.pddRed
import kotlinx.coroutines.launch

/**
 * The three dialog flags are read after the main Column, so each dialog is drawn over the settings
 * list.
 */
@Composable
fun SettingsScreen(vm: AppViewModel) {
    val lang = vm.language
    val scope = rememberCoroutineScope()
    var changePassword by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var promo by remember { mutableStateOf("") }
    var promoDone by remember { mutableStateOf(false) }
    // Starts false and is replaced with the server value. If the fetch fails it stays false, and
    // the switch shows off.
    var hideRating by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { runCatching { vm.api.hideRating() }.onSuccess { hideRating = it } }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        ScreenTopBar(tr("settings", lang), { vm.pop() })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SettingsTitle(tr("language", lang))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { LanguageChips(vm) }
            SettingsTitle(tr("appearance", lang))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each theme name serves both as the tr key for its label and as the value passed
                // to vm.changeTheme. The chip whose name equals vm.theme is selected.
                listOf("system", "light", "dark").forEach { FilterChip(vm.theme == it, { vm.changeTheme(it) }, { Text(tr(it, lang)) }) }
            }
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            // These three switches read and write view-model properties directly, so they need no
            // local state.
            SwitchRow(L(lang, "Рейтингті жасыру", "Скрыть рейтинг", "Hide the leaderboard"), vm.hideLeaderboard) { vm.changeHideLeaderboard(it) }
            SwitchRow(L(lang, "angime бөлімін жасыру", "Скрыть раздел angime", "Hide angime"), vm.hideAngime) { vm.changeHideAngime(it) }
            SwitchRow(L(lang, "Ашылу анимациясы", "Анимация при запуске", "Splash animation"), vm.splashAnimation) { vm.changeSplashAnimation(it) }
            // The local value changes before the server call is launched, so the switch moves at
            // once. setHideRatingAndReport gets the new value.
            SwitchRow(L(lang, "Менің рейтингімді жасыру", "Скрыть мой рейтинг", "Hide my rating"), hideRating) { hideRating = it; scope.launch { setHideRatingAndReport(vm, it) } }
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            SettingsRow(L(lang, "Хабарламалар", "Уведомления", "Notifications")) { vm.push(Route.NotificationSettings) }
            EmailSettingsRow(vm)
            TelegramSettingsBlock(vm)
            SettingsRow(L(lang, "Құрылғылар", "Устройства", "Devices")) { vm.push(Route.Devices) }
            SettingsRow(L(lang, "Бұғатталғандар", "Заблокированные", "Blocked users")) { vm.push(Route.Blocked) }
            SettingsRow(L(lang, "Құпия сөзді өзгерту", "Сменить пароль", "Change password")) { changePassword = true }
            SettingsRow(tr("clear_progress", lang)) { confirmClear = true }
            SettingsTitle(L(lang, "Промокод", "Промокод", "Promo code"))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each edit trims the text and clears promoDone, so "Code accepted" disappears as
                // soon as the field changes.
                OutlinedTextField(promo, { promo = it.trim(); promoDone = false }, Modifier.weight(1f), placeholder = { Text(L(lang, "Код", "Код", "Code")) }, singleLine = true)
                // Enabled only when a code is entered and the view model is not busy. The trailing
                // lambda given to redeemPromo empties the field and sets promoDone.
                TextButton({ vm.redeemPromo(promo) { promo = ""; promoDone = true } }, enabled = promo.isNotEmpty() && !vm.isBusy) { Text(L(lang, "Қолдану", "Применить", "Apply")) }
            }
            if (promoDone) Text(L(lang, "Код қабылданды", "Код принят", "Code accepted"), color = pddGreen)
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            SettingsRow(tr("logout", lang), pddRed) { vm.logout() }
            SettingsRow(L(lang, "Аккаунтты жою", "Удалить аккаунт", "Delete account"), pddRed) { deleting = true }
        }
    }
    // The dialog's callback only clears the flag, and that removes the dialog from the
    // composition.
    if (changePassword) ChangePasswordDialog(vm) { changePassword = false }
    if (confirmClear) AlertDialog(
        onDismissRequest = { confirmClear = false },
        text = { Text(tr("clear_confirm", lang)) },
        confirmButton = { TextButton({ confirmClear = false; scope.launch { clearProgressAndUpdateDashboard(vm) } }) { Text(tr("clear", lang), color = pddRed) } },
        dismissButton = { TextButton({ confirmClear = false }) { Text(tr("cancel", lang)) } },
    )
    // DeleteAccountDialog remembers its own password and wrong state, so closing and reopening
    // starts it blank.
    if (deleting) DeleteAccountDialog(vm) { deleting = false }
}

/** Asks for the password; a wrong one keeps the dialog open with its message. */
@Composable
private fun DeleteAccountDialog(vm: AppViewModel, onClose: () -> Unit) {
    val lang = vm.language
    var password by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // deleteAccount gets the typed password, a callback that sets wrong, and onClose. The dialog
    // closes only through that last callback, or through cancel or dismiss.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(L(lang, "Аккаунтты жою", "Удалить аккаунт", "Delete account")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(L(lang, "Аккаунт пен оның барлық деректері өшіріледі.", "Аккаунт и все его данные будут удалены.", "The account and all its data will be deleted."))
                // Any edit clears the wrong-password notice, so it only describes the last
                // attempt.
                OutlinedTextField(password, { password = it; wrong = false }, placeholder = { Text(tr("password", lang)) }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                if (wrong) Text(L(lang, "Құпия сөз қате", "Неверный пароль", "Wrong password"), color = pddRed)
            }
        },
        confirmButton = { TextButton({ vm.deleteAccount(password, { wrong = true }, onClose) }, enabled = password.isNotEmpty() && !vm.isBusy) { Text(L(lang, "Жою", "Удалить", "Delete"), color = pddRed) } },
        dismissButton = { TextButton(onClose) { Text(tr("cancel", lang)) } },
    )
}

/**
 * prefs stays null until the first read succeeds. A failed read is reported, and the screen keeps
 * showing the loading view.
 */
@Composable
fun NotificationSettingsScreen(vm: AppViewModel) {
    val lang = vm.language
    val scope = rememberCoroutineScope()
    var prefs by remember { mutableStateOf<NotificationPrefs?>(null) }
    LaunchedEffect(Unit) { runCatching { vm.api.notificationPrefs() }.onSuccess { prefs = it }.onFailure { vm.reportError(it) } }
    // Shows the change at once and puts the old value back when the server does not take it.
    fun save(new: NotificationPrefs) {
        // old is taken before the write, so a failed call puts back the exact value shown before
        // this toggle.
        val old = prefs
        prefs = new
        scope.launch { runCatching { vm.api.setNotificationPrefs(new) }.onFailure { prefs = old; vm.reportError(it) } }
    }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        ScreenTopBar(L(lang, "Хабарламалар", "Уведомления", "Notifications"), { vm.pop() })
        // While prefs is null, only the top bar and CenterLoading are drawn.
        val p = prefs ?: return@Column CenterLoading()
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            // Each switch builds a full NotificationPrefs by position (likes, comments, replies,
            // messages, broadcasts, duels) and replaces only its own field. The order must match
            // the constructor, or toggles would change the wrong setting.
            SwitchRow(L(lang, "Лайктар", "Лайки", "Likes"), p.likes) { save(NotificationPrefs(it, p.comments, p.replies, p.messages, p.broadcasts, p.duels)) }
            SwitchRow(tr("comments", lang), p.comments) { save(NotificationPrefs(p.likes, it, p.replies, p.messages, p.broadcasts, p.duels)) }
            SwitchRow(L(lang, "Жауаптар", "Ответы", "Replies"), p.replies) { save(NotificationPrefs(p.likes, p.comments, it, p.messages, p.broadcasts, p.duels)) }
            SwitchRow(L(lang, "Хаттар", "Сообщения", "Messages"), p.messages) { save(NotificationPrefs(p.likes, p.comments, p.replies, it, p.broadcasts, p.duels)) }
            SwitchRow(L(lang, "Жаңалықтар", "Рассылки", "Announcements"), p.broadcasts) { save(NotificationPrefs(p.likes, p.comments, p.replies, p.messages, it, p.duels)) }
            SwitchRow(L(lang, "Дуэльдер", "Дуэли", "Duels"), p.duels) { save(NotificationPrefs(p.likes, p.comments, p.replies, p.messages, p.broadcasts, it)) }
        }
    }
}

@Composable
private fun SettingsTitle(text: String) {
    Text(text, Modifier.padding(top = 10.dp), color = mutedColor(), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * A tap on the row sends !checked, and the Switch sends its own new value, so both paths reach the
 * same onChange.
 */
@Composable
private fun SwitchRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

/**
 * The color defaults to textColor(). The logout and delete rows pass pddRed instead.
 */
@Composable
private fun SettingsRow(text: String, color: Color = textColor(), onClick: () -> Unit) {
    // clickable comes before padding, so the 12dp vertical padding is part of the tap area.
    Text(text, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), color = color, fontWeight = FontWeight.Medium)
}
