/*
 * The account screens that had only their rows: blocked users and my question reports.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvovel.app.data.MyReport
import com.solvovel.app.data.SocialUser
import com.solvovel.app.data.blockedUsers
import com.solvovel.app.data.myReports

/**
 * Loads the blocked users once per entry into composition. loaded turns true after success or
 * failure alike, so the empty note can appear after a failed load too.
 */
@Composable
fun BlockedScreen(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    val users = remember { mutableStateListOf<SocialUser>() }
    val loaded = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        runCatching { vm.api.blockedUsers() }.onSuccess { users.addAll(it) }.onFailure { vm.reportError(it) }
        loaded.value = true
    }
    LazyScreen(contentPadding = PaddingValues(16.dp)) {
        item { SettingsSubHeader(L(vm.language, "Бұғатталғандар", "Заблокированные", "Blocked users")) { vm.pop() } }
        items(users.size) { BlockedUserItem(it, users, scope, vm, users, vm.language) }
        // The empty note waits for loaded, so it doesn't flash before the request ends.
        if (loaded.value && users.isEmpty()) item { EmptyText() }
    }
}

@Composable
fun MyReportsScreen(vm: AppViewModel) {
    val reports = remember { mutableStateListOf<MyReport>() }
    val loaded = remember { mutableStateOf(false) }
    // Keyed on the language, so switching language fetches the reports again in that language.
    LaunchedEffect(vm.language) {
        // Clearing first makes a reload replace the list instead of appending duplicates.
        runCatching { vm.api.myReports(vm.language) }.onSuccess { reports.clear(); reports.addAll(it) }.onFailure { vm.reportError(it) }
        loaded.value = true
    }
    val content = MyReportItemContent(reports, vm.language)
    // The lookup reads each report's id through the shared list, so the keys follow the list's
    // current contents.
    val key = MyReportsScreenItemKey({ (it as MyReport).id }, reports)
    LazyScreen(contentPadding = PaddingValues(16.dp)) {
        item { SettingsSubHeader(L(vm.language, "Шағымдарым", "Мои жалобы", "My reports")) { vm.pop() } }
        // Keys come from report ids, so rows keep their identity when a reload changes the order;
        // every row shares one content type.
        items(reports.size, key = { key(it)!! }, contentType = MyReportsScreenItemContentType({ "report" }, reports)) {
            content(this, it)
            Spacer(Modifier.height(10.dp))
        }
        // The empty note shows only after the load has ended with no reports.
        if (loaded.value && reports.isEmpty()) item { EmptyText() }
    }
}
