/*
 * Shows the moderator home screen: a search box over users and, when no search is active, an
 * overview of the most reported, banned and muted users, banned IPs and recent actions. The
 * overview goes through loadOverview and the search through searchUsers. The overview result lands
 * in the overview state, search results in found, and messages in msg, which ModMessage shows.
 * Tapping a user row opens a ModPage.User for that user's id through nav, and unbanning an IP
 * reloads the overview.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.objects
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun ModHome(model: AppViewModel, nav: (ModPage) -> Unit) {
    val lang = model.language
    // Written on every recomposition, so it holds the language of the latest ModHome render.
    currentModLang = lang
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val overview = remember { mutableStateOf<JSONObject?>(null) }
    val found = remember { mutableStateOf<List<JSONObject>?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    // Failures keep the overview as it is; search and unban report through msg.
    suspend fun load() { loadOverview(model, overview) }
    // Keyed on Unit, so the overview loads once when ModHome enters composition, and a language
    // change does not refetch it.
    LaunchedEffect(Unit) { load() }

    fun search() {
        // The query is trimmed before it is sent, and the button only calls this when the text is
        // not blank, so an all-space query is never sent. An IP address opens its page instead.
        searchUsers(scope, model, query, nav, found)
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Emptying the field resets found to null, which hides the results and brings the
            // overview back.
            OutlinedTextField(query.value, { query.value = it; if (it.isEmpty()) found.value = null }, Modifier.weight(1f),
                placeholder = { Text(L(lang, "Логин, аты, ID немесе IP", "Логин, имя, ID или IP", "Login, name, ID or IP")) }, singleLine = true)
            TextButton({ if (query.value.isNotBlank()) search() }) { Text(L(lang, "Іздеу", "Найти", "Search")) }
        }
        val f = found.value
        val ov = overview.value
        // Order matters: any non-null search result, even an empty list, replaces the overview.
        // The loading indicator shows only when no search is active and the overview has not
        // arrived.
        when {
            f != null -> ModSection(L(lang, "Табылғандар", "Найдено", "Found")) {
                userRows(f, lang, nav)
            }
            ov == null -> CenterLoading()
            else -> {
                ModSection(L(lang, "Ең көп шағымдар түскендер", "Больше всего жалоб", "Most reported")) {
                    val arr = ov.optJSONArray("complained") ?: JSONArray()
                    if (arr.length() == 0) Text(L(lang, "Жоқ", "Нет", "None"))
                    // Entries that are not JSON objects are skipped. These rows give the user
                    // under user_id, while the blocked and muted lists use id.
                    for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { u ->
                        ModUserRow(u, L(lang, "шағым:", "жалоб:", "complaints:") + " ${u.optInt("reports")}") { nav(ModPage.User(u.optInt("user_id"))) }
                    }
                }
                ModSection(L(lang, "Бұғатталғандар", "Заблокированы", "Banned") + " (${ov.optJSONArray("blocked").objects().size})") {
                    ov.optJSONArray("blocked").objects().forEach { u -> ModUserRow(u, u.str("block_reason")) { nav(ModPage.User(u.optInt("id"))) } }
                }
                ModSection(L(lang, "Жаза алмайтындар", "Не могут писать", "Muted") + " (${ov.optJSONArray("muted").objects().size})") {
                    ov.optJSONArray("muted").objects().forEach { u -> ModUserRow(u, u.str("mute_reason")) { nav(ModPage.User(u.optInt("id"))) } }
                }
                ModSection(L(lang, "Бұғатталған IP", "Заблокированные IP", "Banned IPs") + " (${ov.optJSONArray("ip_bans").objects().size})") {
                    ov.optJSONArray("ip_bans").objects().forEach { b ->
                        Row(Modifier.fillMaxWidth().clickable { nav(ModPage.User(b.optInt("user_id"))) }.padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(b.str("ip"))
                                // Owner and comment are joined by two spaces and then trimmed.
                                // With owner "" and comment "x" the line shows just "x", and with
                                // both empty it is blank.
                                Text((b.str("owner") + "  " + b.str("comment")).trim(), color = mutedColor(), fontSize = 12.sp)
                            }
                            TextButton({
                                // The request sends the ban record's id, while tapping the row
                                // opens the card for user_id. load is a suspend function, so the
                                // callback launches it in the composition scope to refresh the
                                // lists.
                                scope.launch { msg.value = modAct(model, "ipunban", JSONObject().put("id", b.optInt("id"))); load() }
                            }) { Text(L(lang, "Босату", "Разбан", "Unban"), color = Color(0xFFD97706)) }
                        }
                    }
                }
                ModSection(L(lang, "Соңғы әрекеттер", "Последние действия", "Recent actions")) {
                    ModLogRows(ov.optJSONArray("log"))
                }
            }
        }
    }
    // Sits outside the scrolling column, and dismissing it clears msg.
    ModMessage(msg.value) { msg.value = null }
}
