/*
 * Moderation screen helpers: two functions call the admin API through AppViewModel and write the
 * results into MutableState holders owned by the caller, which Compose reads to redraw. Two
 * composables render user rows from those JSON results, and each row opens a ModPage through the
 * shared open callback. A search either fills the results list or clears it and navigates to an IP
 * page.
 */
package com.solvovel.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.solvovel.app.data.objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/* ---- главный экран модерации ----------------------------------------- */

// Loads the moderation overview; failures leave the previous value untouched.
internal suspend fun loadOverview(vm: AppViewModel, overview: MutableState<JSONObject?>) {
    // runCatching also swallows exceptions from the call, so a failed load shows no error and the
    // screen keeps its stale overview.
    runCatching { vm.api.call("admin_mod_overview") }
        .onSuccess { overview.value = it }
}

// Searches users by the trimmed query; an IP match opens the IP page instead of listing users.
internal fun searchUsers(
    scope: CoroutineScope,
    vm: AppViewModel,
    q: MutableState<String>,
    open: (ModPage) -> Unit,
    results: MutableState<List<JSONObject>?>,
) {
    scope.launch {
        // q.value is read when the coroutine runs, not when searchUsers is called.
        runCatching { vm.api.call("admin_mod_search", params = mapOf("q" to q.value.trim())) }
            .onSuccess {
                val ip = it.str("ip")
                if (ip.isNotEmpty()) {
                    // Results are set to null rather than an empty list, which keeps this case
                    // apart from a search that found nobody.
                    results.value = null
                    open(ModPage.Ip(ip))
                } else {
                    results.value = it.optJSONArray("users").objects()
                }
            }
    }
}

/* ---- списки (поиск) -------------------------------------------------- */

@Composable
internal fun userRows(list: List<JSONObject>, lang: String, open: (ModPage) -> Unit) {
    // optInt gives 0 when "id" is missing, so such a row opens ModPage.User(0).
    for (u in list) ModUserRow(u) { open(ModPage.User(u.optInt("id"))) }
    if (list.isEmpty()) Text(L(lang, "Ешкім табылмады", "Никого не найдено", "Nobody found"), color = mutedColor())
}
