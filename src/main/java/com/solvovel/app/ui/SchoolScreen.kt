/*
 * The driving-school cabinet: a school login of its own, then the school's quotas, the grant of a
 * student's access (from a quota), stats, recent grants, grants a day, soon-expiring students, the
 * school's listings and logout. The actions are schoolLogin / schoolGrant / schoolLogout.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.objects
import com.solvovel.app.ui.theme.pddGreen
import kotlinx.coroutines.launch

/** Reads the cabinet of the signed-in school; without a school session data stays null. */
internal suspend fun loadSchoolCabinet(loading: MutableState<Boolean>, model: AppViewModel, data: MutableState<SchoolData?>, months: MutableState<Int>) {
    // runCatching catches any failure of the call, so data and months stay as they were and only
    // the loading flag below changes.
    runCatching { model.api.call("school_cabinet") }.onSuccess { o ->
        val quotas = o.optJSONArray("quotas").objects().map { SchoolQuota(it.optInt("months"), it.optInt("remaining")) }
        // "given" may be absent, which leaves an empty map. Each key string becomes an Int key, so
        // {"3": 5} turns into the entry 3 → 5.
        val given = o.optJSONObject("given")
        // The whole SchoolData is replaced at once, so the screen switches from the login form to
        // the cabinet in one recomposition.
        data.value = SchoolData(
            o.optString("name"), o.optString("username"), quotas,
            given?.keys()?.asSequence()?.associate { it.toInt() to given.optInt(it) }.orEmpty(),
            o.optJSONObject("stats") ?: org.json.JSONObject(),
            o.optJSONArray("recent").objects().map {
                // The fields go in by position: username, months, createdNew, grantedAt, until,
                // active. The screen later cuts both time strings to ten characters.
                SchoolRow(it.optString("username"), it.optInt("months"), it.optBoolean("created_new"), it.optString("granted_at"), it.optString("until"), it.optBoolean("active"))
            },
            o.optJSONArray("days").objects().map { it.optString("date") to it.optInt("count") },
            o.optJSONArray("soon").objects().map { it.optString("username") to it.optString("until") },
        )
        // Picks the first term that still has quota. For quotas (1, 0), (3, 2), (6, 5) this gives
        // 3. If every remaining count is 0, the current selection is kept.
        months.value = quotas.firstOrNull { it.remaining > 0 }?.months ?: months.value
    }
    // This runs after success and after failure alike, so the spinner always ends. A failed first
    // load leaves data null and shows the login form.
    loading.value = false
}

/** The text shown for a school action's failure code. */
internal fun friendly(lang: String, code: String): String = when (code) {
    "bad_login" -> L(lang, "Логин немесе құпия сөз қате", "Неверный логин или пароль", "Wrong login or password")
    "no_quota" -> L(lang, "Бұл мерзімге квота қалмады", "На этот срок квота закончилась", "No quota left for this term")
    "student_password" -> L(lang, "Жаңа оқушыға кемінде 6 таңбалы құпия сөз жазыңыз", "Для нового ученика задайте пароль от 6 символов", "Set a password of 6+ characters for a new student")
    "school_auth" -> L(lang, "Кабинетке қайта кіріңіз", "Войдите в кабинет снова", "Sign in to the cabinet again")
    else -> code.ifBlank { L(lang, "Қайталап көріңіз", "Попробуйте ещё раз", "Please try again") }
}

/**
 * All state is remembered here and handed as MutableState to loadSchoolCabinet, schoolLogin,
 * schoolGrant and schoolLogout, so those functions write their results straight back into this
 * screen. Whether data is null decides between the login form and the cabinet.
 */
@Composable
fun SchoolScreen(vm: AppViewModel) {
    val lang = vm.language
    val scope = rememberCoroutineScope()
    // The sign-in and grant buttons share this one flag.
    val busy = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // There is one message slot for both outcomes. isError picks the error color, otherwise
    // pddGreen.
    val message = remember { mutableStateOf<String?>(null) }
    val isError = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val data = remember { mutableStateOf<SchoolData?>(null) }
    // Holds the selected quota term in months. It starts at 1 until the first load replaces it.
    val months = remember { mutableStateOf(1) }
    val student = remember { mutableStateOf("") }
    val studentPass = remember { mutableStateOf("") }
    // loading starts true, so the spinner covers the screen until this first load finishes.
    LaunchedEffect(Unit) { loadSchoolCabinet(loading, vm, data, months) }
    Scaffold(topBar = { ScreenTopBar(L(lang, "Автомектеп кабинеті", "Кабинет автошколы", "Driving-school cabinet"), { vm.pop() }) }) { pad ->
        if (loading.value) return@Scaffold CenterLoading()
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The message sits above both the login form and the cabinet, so it stays visible when
            // the view switches.
            message.value?.let { item { Text(it, color = if (isError.value) MaterialTheme.colorScheme.error else pddGreen, fontWeight = FontWeight.SemiBold) } }
            val d = data.value
            // A null data means no cabinet has loaded. Only the login form is built.
            if (d == null) {
                item { SettingsTextField("", username.value, { username.value = it }, L(lang, "Автомектеп логині", "Логин автошколы", "School login"), "Person") }
                item { SettingsTextField("", password.value, { password.value = it }, L(lang, "Құпия сөз", "Пароль", "Password"), "") }
                item {
                    PrimaryButton(L(lang, "Кіру", "Войти", "Sign in"), busy.value) {
                        // schoolLogin receives the same loading, data and months states as
                        // loadSchoolCabinet.
                        scope.launch { schoolLogin(busy, vm, username, password, message, loading, data, months, lang, isError) }
                    }
                }
                // Returning here keeps the cabinet items below from being added to the login form.
                return@LazyColumn
            }
            item { Text(d.name, fontSize = 20.sp, fontWeight = FontWeight.Bold); Text("@" + d.username, color = mutedColor()) }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(d.quotas.size) { i ->
                        val q = d.quotas[i]
                        // A chip counts as selected when its term equals months. Chips with 0
                        // remaining are still shown and can be selected.
                        FilterChip(months.value == q.months, { months.value = q.months },
                            { Text(L(lang, "${q.months} ай · қалды ${q.remaining}", "${q.months} мес. · осталось ${q.remaining}", "${q.months} mo · ${q.remaining} left")) })
                    }
                }
            }
            item { SettingsTextField("", student.value, { student.value = it }, L(lang, "Оқушы логині", "Логин ученика", "Student login"), "Person") }
            item { SettingsTextField(L(lang, "Жаңа аккаунт үшін", "Для нового аккаунта", "For a new account"), studentPass.value, { studentPass.value = it }, L(lang, "Оқушы құпия сөзі", "Пароль ученика", "Student password"), "") }
            item {
                PrimaryButton(L(lang, "Доступ беру", "Выдать доступ", "Grant access"), busy.value) {
                    // schoolGrant receives the chosen months and both student fields, plus loading
                    // and data.
                    scope.launch { schoolGrant(busy, vm, student, months, studentPass, lang, message, isError, loading, data) }
                }
            }
            // Stats entries are joined with " · ", then two spaces, then the given map with the
            // default ", " separator. For example, stats {"total": 4} and given {1: 2, 3: 1} give
            // "total: 4  1: 2, 3: 1".
            item { Text(d.stats.keys().asSequence().joinToString(" · ") { it + ": " + d.stats.opt(it) } + "  " + d.given.entries.joinToString { "${it.key}: ${it.value}" }, color = mutedColor(), fontSize = 13.sp) }
            items(d.recent.size) { i ->
                val r = d.recent[i]
                // take(10) keeps only the first ten characters of each time string. Inactive
                // grants are drawn in the muted color.
                Text("@${r.username} · ${r.months} ${L(lang, "ай", "мес.", "mo")}${if (r.createdNew) " · " + L(lang, "жаңа", "новый", "new") else ""} · ${r.grantedAt.take(10)} → ${r.until.take(10)}",
                    color = if (r.active) MaterialTheme.colorScheme.onSurface else mutedColor(), fontSize = 13.sp)
            }
            items(d.days.size) { i -> Text("${d.days[i].first}: ${d.days[i].second}", color = mutedColor(), fontSize = 13.sp) }
            items(d.soon.size) { i -> Text(L(lang, "Жақында бітеді", "Скоро истекает", "Ends soon") + ": @${d.soon[i].first} · ${d.soon[i].second.take(10)}", fontSize = 13.sp) }
            item { SecondaryButton(L(lang, "Менің хабарландыруларым", "Мои объявления", "My listings"), { vm.push(Route.MyListings) }) }
            // schoolLogout gets data and message, so it can return the screen to the login form
            // and report the result.
            item { SecondaryButton(L(lang, "Шығу", "Выйти", "Log out"), { scope.launch { schoolLogout(vm, data, message) } }) }
        }
    }
}
