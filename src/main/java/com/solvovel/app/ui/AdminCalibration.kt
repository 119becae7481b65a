/*
 * Admin screen for viewing calibration status and choosing the day, 0 to 28, on which the rating
 * restarts. On first composition it loads the status through vm.adminAction into `info` and `day`.
 * Save sends the chosen day, then fetches the status again, so the counts and the per-user list
 * below redraw.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.objects
import kotlinx.coroutines.launch
import org.json.JSONObject

// ── Admin: calibration reset ──────────────────────────────────────
@Composable
internal fun AdminCalibration(vm: AppViewModel) {
    val language = vm.language
    val scope = rememberCoroutineScope()
    val infoState = remember { mutableStateOf<JSONObject?>(null) }
    var info by infoState
    val dayState = remember { mutableStateOf(0) }
    var day by dayState
    // State changes only when the response has "ok" true, so a failed load keeps the previous
    // `info` and `day`.
    suspend fun load() {
        val res = vm.adminAction("admin_calibration_status", JSONObject())
        if (res.getBoolean("ok")) {
            info = res
            // Clamping keeps the server value inside the buttons' cycle, so 35 becomes 28 and -1
            // becomes 0.
            day = res.optInt("fixed_day").coerceIn(0, 28)
        }
    }
    // The Unit key runs the load once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { load() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            L(language, "Таңдалған күні рейтинг қайта басталады; қолданушы 10 тест тапсырады.", "В выбранный день рейтинг начинается заново; пользователь сдаёт 10 тестов.", "On the chosen day the rating restarts; the user takes 10 tests."),
            color = mutedColor(), fontSize = 13.sp
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                L(language, "Күн: ", "День: ", "Day: ") + (if (day == 0) L(language, "өшірулі", "выключена", "off") else day.toString()),
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)
            )
            // Days cycle through 0..28, where 0 means calibration is off
            TextButton(onClick = { day = (day + 28) % 29 }) { Text("−") }
            // (28 + 1) % 29 wraps to 0, which turns calibration off. The minus button's +28 equals
            // −1 modulo 29, so it takes 0 to 28.
            TextButton(onClick = { day = (day + 1) % 29 }) { Text("+") }
            // The save reloads the calibration, so the counts reflect the saved day.
            TextButton(onClick = { scope.launch { AdminCalibrationDaySave(vm, dayState, infoState)(this) } }) { Text(L(language, "Сақтау", "Сохранить", "Save")) }
        }
        // Until a status has loaded, nothing below the controls is drawn.
        val o = info ?: return@Column
        StatRow(L(language, "Калибровкада", "На калибровке", "In calibration"), o.optInt("active").toString())
        StatRow(L(language, "Аяқтады", "Завершили", "Finished"), o.optInt("done").toString())
        objects(o.optJSONArray("list")).forEach { it ->
            val u = it.optString("username"); val prev = it.optString("prev_points")
            // A user with no new points yet shows "…" in place of the number.
            val cur = it.optString("new_points").ifEmpty { "…" }
            Text("@$u: $prev → $cur", fontSize = 13.sp)
        }
    }
}

/** A staff POST; a failure is reported and answers {"ok": false}, so callers can read "ok". */
internal suspend fun AppViewModel.adminAction(action: String, body: JSONObject): JSONObject =
    runCatching { api.call(action, "POST", body) }.getOrElse { reportError(it); JSONObject().put("ok", false) }
