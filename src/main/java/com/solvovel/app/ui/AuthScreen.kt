/*
 * Builds the sign-in and sign-up screen. It has a header with the logo and a language toggle, a
 * login/register tab switch, username and password fields with an extra confirmation field in
 * register mode, and a submit button. Field values live in local Compose state. Language, the busy
 * flag and submission go through AppViewModel, which gets the trimmed username, the password and
 * the register flag when the button is tapped. Validation is worked out again from the current
 * state on each recomposition rather than stored. A second composable emits one filter chip per
 * language for picking it directly.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvovel.app.R

@Composable
fun AuthScreen(vm: AppViewModel) {
    // isRegister and username use rememberSaveable, so they survive configuration changes such as
    // rotation. Password and confirm use plain remember, so they are reset when that happens.
    var isRegister by rememberSaveable { mutableStateOf(false) }
    var username by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    val language = vm.language
    // A difference is flagged only once something has been typed into confirm, so an empty
    // confirmation field is never shown as an error. Outside register mode mismatch is always
    // false.
    val mismatch = isRegister && confirm.isNotEmpty() && confirm != password
    // For example, " ab " trims to "ab", which has 2 characters and fails. "abc" with a
    // 6-character password passes in login mode. In register mode confirm must also equal password
    // exactly, and since the password needs at least 6 characters, confirm cannot be empty.
    val canSubmit = username.trim().length >= 3 && password.length >= 6 && (!isRegister || confirm == password)

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(painter = painterResource(R.drawable.header_logo), contentDescription = null, modifier = Modifier.size(46.dp))
            Spacer(Modifier.size(10.dp))
            Text("PDD", fontSize = 30.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.size(4.dp))
            Text("online", color = mutedColor(), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 4.dp))
            Spacer(Modifier.weight(1f))
            Row(
                Modifier.height(36.dp).clip(CircleShape)
                    .background(cardColor())
                    .clickable { vm.changeLanguage(when (language) { "kz" -> "ru"; "ru" -> "en"; else -> "kz" }) }
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Language, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.size(5.dp))
                // Shows the current code in capitals, so "ru" is displayed as "RU".
                Text(language.uppercase(), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(top = 48.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardColor()).padding(3.dp)) {
                // Each pair holds the isRegister value its tab selects and the key for its label.
                // A tab is highlighted when its value equals isRegister.
                listOf(false to "login", true to "register").forEach { (value, key) ->
                    Box(
                        Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                            .background(if (isRegister == value) MaterialTheme.colorScheme.primary else Color.Transparent)
                            .clickable { isRegister = value; confirm = "" }
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            tr(key, language),
                            color = if (isRegister == value) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
            OutlinedTextField(
                username, { username = it }, Modifier.fillMaxWidth(),
                placeholder = { Text(tr("username", language)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true, shape = RoundedCornerShape(14.dp),
            )
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(),
                placeholder = { Text(tr("password", language)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true, shape = RoundedCornerShape(14.dp),
            )
            // The confirmation field and its error text exist only in register mode, which matches
            // canSubmit ignoring confirm when logging in.
            if (isRegister) {
                OutlinedTextField(
                    confirm, { confirm = it }, Modifier.fillMaxWidth(),
                    placeholder = { Text(L(language, "Құпия сөзді қайталаңыз", "Повторите пароль", "Repeat password")) },
                    visualTransformation = PasswordVisualTransformation(),
                    isError = mismatch,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true, shape = RoundedCornerShape(14.dp),
                )
                if (mismatch) Text(L(language, "Құпия сөздер сәйкес келмейді", "Пароли не совпадают", "Passwords do not match"), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
            // The dimmed 0.55 alpha and the clickable flag use the same condition, so the button
            // looks disabled exactly when taps are ignored.
            Row(
                Modifier.fillMaxWidth().height(54.dp).clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = if (!vm.isBusy && canSubmit) 1f else 0.55f))
                    .clickable(enabled = !vm.isBusy && canSubmit) { vm.authenticate(username.trim(), password, isRegister) }
                    .padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // While vm.isBusy is true a spinner sits before the label and clicks are disabled,
                // which blocks a second submission until the view model clears the flag.
                if (vm.isBusy) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                    Spacer(Modifier.size(10.dp))
                }
                Text(tr(if (isRegister) "register" else "login", language), Modifier.weight(1f), color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.SemiBold)
                Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimary)
            }
        }
    }
}

@Composable
fun LanguageChips(vm: AppViewModel) {
    // Each chip is selected when vm.language equals its code, and tapping it passes that code to
    // changeLanguage. The chips are emitted with no container of their own, so the caller's layout
    // decides how they are arranged.
    listOf("kz" to "Қазақша", "ru" to "Русский", "en" to "English").forEach { (value, label) ->
        FilterChip(vm.language == value, { vm.changeLanguage(value) }, { Text(label) })
    }
}
