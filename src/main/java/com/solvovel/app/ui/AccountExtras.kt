/*
 * Two Compose pieces for the account area, both driven by AppViewModel: a banner showing premium
 * access and its end date, and a dialog for changing the password. The banner reads vm.dashboard
 * and draws nothing unless the data marks a premium plan. The dialog keeps its form state locally
 * and enables Save only when the inputs pass client checks. It then calls changePassword in a
 * coroutine and turns any thrown message into localized text through changePasswordMessage. Every
 * user-facing string goes through L with Kazakh, Russian and English variants, in that order.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.changePassword
import kotlinx.coroutines.launch

@Composable
fun AccessUntilCard(vm: AppViewModel) {
    // Returns before emitting any UI when the dashboard or its access block is missing, so the
    // card takes no space at all.
    val access = vm.dashboard?.access ?: return
    // A premium plan with no untilLabel is also hidden, because the subtitle has no date to show.
    val until = access.untilLabel ?: return
    // The check is an exact string match: "Premium" or any other plan value hides the card.
    if (access.plan != "premium") return
    val lang = vm.language
    // clip comes before background so the gradient is painted inside the rounded 16dp shape rather
    // than as a square behind it.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
        .background(Brush.horizontalGradient(listOf(Color(0xFF015BC7), Color(0xFF2F80ED)))).padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // A 40dp translucent white circle sits behind the icon as a badge on the gradient.
        Box(Modifier.size(40.dp).clip(CircleShape).background(Color.White.copy(alpha = .18f)),
            contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.WorkspacePremium, null, Modifier.size(24.dp), tint = Color(0xFFFFDA00))
        }
        // weight(1f) gives the text column all width left after the badge, so long school names
        // wrap instead of pushing out of the row.
        Column(Modifier.padding(start = 12.dp).weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start) {
            Text(L(lang, "Premium тариф", "Тариф Premium", "Premium plan"),
                color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(L(lang, "$until дейін жарамды", "Действует до $until", "Valid until $until"),
                color = Color.White.copy(alpha = .92f), fontSize = 14.sp)
            // The school line appears only when access.school is non-null.
            access.school?.let { s ->
                Text(L(lang, "Автомектеп: $s", "Автошкола: $s", "Driving school: $s"),
                    color = Color.White.copy(alpha = .75f), fontSize = 12.sp)
            }
        }
    }
}

@Composable
fun ChangePasswordDialog(vm: AppViewModel, onClose: () -> Unit) {
    val lang = vm.language
    // The scope is tied to this dialog's composition, so a request still running when the dialog
    // leaves the screen is cancelled with it.
    val scope = rememberCoroutineScope()
    // These remembered fields survive recomposition but start empty again each time the dialog is
    // shown anew.
    var oldP by remember { mutableStateOf("") }
    var newP by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var visible by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // The mismatch is flagged only once the repeat field has text, so an untouched field shows no
    // error. For example, newP "secret1" with repeat "secre" is a mismatch, and an empty repeat is
    // not.
    val mismatch = repeat.isNotEmpty() && newP != repeat
    // While busy, outside taps and back presses are ignored and Cancel is disabled, so the dialog
    // cannot close during a request.
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = { Text(L(lang, "Құпия сөзді өзгерту", "Смена пароля", "Change password")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // One visibility flag drives all three fields, so the single toggle shows or hides
                // every password together.
                val pwTransform: VisualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation()
                // Each edit clears err, so a server error disappears as soon as the user changes
                // any field.
                OutlinedTextField(value = oldP, onValueChange = { oldP = it; err = null },
                    label = { Text(L(lang, "Қазіргі құпия сөз", "Текущий пароль", "Current password")) },
                    trailingIcon = { IconButton(onClick = { visible = !visible }) {
                        Icon(if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility, null) } },
                    visualTransformation = pwTransform,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = newP, onValueChange = { newP = it; err = null },
                    label = { Text(L(lang, "Жаңа құпия сөз", "Новый пароль", "New password")) },
                    supportingText = { Text(L(lang, "Кемінде 6 таңба", "Не менее 6 символов", "At least 6 characters")) },
                    visualTransformation = pwTransform,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = repeat, onValueChange = { repeat = it; err = null },
                    label = { Text(L(lang, "Жаңа құпия сөзді қайталаңыз", "Повторите новый пароль", "Repeat new password")) },
                    isError = mismatch,
                    visualTransformation = pwTransform,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                // The client-side mismatch text reuses the same code-to-message mapping as server
                // errors.
                if (mismatch) Text(changePasswordMessage(lang, "password_mismatch"), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                err?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy && oldP.isNotEmpty() && newP.length >= 6 && newP == repeat,
                onClick = {
                    busy = true; err = null
                    scope.launch {
                        // Save is enabled only if the current password is non-empty, the new one
                        // has at least 6 characters and the repeat matches. "abc12" (5 characters)
                        // keeps it disabled.
                        try {
                            // The repeat is sent along with the new password. Any failure arrives
                            // as an exception whose message is treated as an error code.
                            vm.api.changePassword(oldP, newP, repeat)
                            // The notice is raised through the view model before closing, so it
                            // outlives the dialog.
                            vm.showNotice(L(lang, "Құпия сөз сәтті өзгертілді", "Пароль успешно изменён", "Password changed"))
                            onClose()
                        } catch (e: Exception) { err = changePasswordMessage(lang, e.message ?: "") }
                        // busy is reset on both paths. On failure this re-enables the form so the
                        // user can retry.
                        busy = false
                    }
                }) {
                // The spinner replaces the Save label while the request runs. The button stays
                // disabled because busy is true.
                if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                else Text(L(lang, "Сақтау", "Сохранить", "Save"))
            }
        },
        dismissButton = { TextButton(onClick = onClose, enabled = !busy) { Text(tr("cancel", lang)) } },
    )
}

// Localized text for a change-password error code.
private fun changePasswordMessage(lang: String, code: String): String = when (code) {
    "password_length" -> L(lang, "Жаңа құпия сөз кемінде 6 таңба болуы керек", "Новый пароль должен быть не короче 6 символов", "New password must be at least 6 characters")
    "password_same" -> L(lang, "Жаңа құпия сөз ескісімен бірдей", "Новый пароль совпадает со старым", "New password is the same as the old one")
    "wrong_password" -> L(lang, "Қазіргі құпия сөз қате", "Текущий пароль неверный", "Current password is incorrect")
    "password_mismatch" -> L(lang, "Жаңа құпия сөздер сәйкес емес", "Новые пароли не совпадают", "New passwords do not match")
    else -> L(lang, "Құпия сөзді өзгерту мүмкін болмады", "Не удалось сменить пароль", "Could not change the password")
}
