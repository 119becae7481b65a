/*
 * Shows an admin dashboard that fetches a stats object once and shows a loading placeholder until
 * it arrives. It then lists counters and per-channel sales in a scrolling column. Sales are summed
 * in two ways: a total over three fixed channels, and a today figure over whatever keys the server
 * sends.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// ─────────────────── Admin ───────────────────

internal fun kzt(v: Int): String = "%,d ₸".format(v).replace(',', ' ')

@Composable
internal fun AdminOverview(model: AppViewModel) {
    val lang = model.language
    // Null means not yet loaded; setting the remembered state after the fetch recomposes the
    // screen with data.
    val stats = remember { mutableStateOf<JSONObject?>(null) }
    // The Unit key runs the fetch once per entry into composition. A failed call, or a reply
    // without "stats", leaves the value null, so the placeholder stays.
    LaunchedEffect(Unit) {
        runCatching { model.api.call("admin_overview") }
            .onSuccess { stats.value = it.optJSONObject("stats") }
    }
    val s = stats.value
    if (s == null) { CenterLoading(); return }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(L(lang, "Қазір", "Сейчас", "Now"), fontWeight = FontWeight.Bold, fontSize = 18.sp)
        StatRow(L(lang, "Барлық қолданушы", "Всего пользователей", "Users"), "${s.optInt("users")}")
        StatRow(L(lang, "Онлайн (5 мин)", "Онлайн (5 мин)", "Online (5 min)"), "${s.optInt("online")}")
        StatRow(L(lang, "Бүгін тіркелді", "Сегодня зарегистрировались", "Signed up today"), "${s.optInt("reg_today")}")
        StatRow(L(lang, "Бүгін тест", "Тестов сегодня", "Tests today"), "${s.optInt("tests_today")}")
        StatRow(L(lang, "Белсенді жазылым", "Активные подписки", "Active plans"), "${s.optInt("active_subs")}")
        StatRow(L(lang, "Ашық өтініш", "Открытые обращения", "Open requests"), "${s.optInt("support_open")}")
        Spacer(Modifier.height(14.dp))
        Text(L(lang, "Сатылым", "Продажи", "Sales"), fontWeight = FontWeight.Bold, fontSize = 18.sp)
        // A missing "sales" object becomes empty, so every channel shows zero.
        val sales = s.optJSONObject("sales") ?: JSONObject()
        var total = 0
        // For example, ios {kzt 5000, n 2} and android {kzt 3000} with no web entry give rows "5
        // 000 ₸ · 2", "3 000 ₸ · 0" and "0 ₸ · 0", and a total of 8 000 ₸.
        listOf("ios" to "Apple", "android" to "Android", "web" to L(lang, "Сайт", "Сайт", "Web")).forEach { (k, label) ->
            val o = sales.optJSONObject(k)
            val amount = o?.optInt("kzt") ?: 0
            total += amount
            StatRow(label, kzt(amount) + " · " + (o?.optInt("n") ?: 0).toString())
        }
        StatRow(L(lang, "Жалпы", "Всего", "Total"), kzt(total))
        // Unlike the total, this sum is not limited to the three channels. A non-numeric value
        // adds 0 through optInt.
        val today = s.optJSONObject("sales_today") ?: JSONObject()
        // Sum of today's sales over all keys of "sales_today"
        var t = 0; val keys = today.keys(); while (keys.hasNext()) t += today.optInt(keys.next())
        StatRow(L(lang, "Бүгін", "Сегодня", "Today"), kzt(t))
    }
}
