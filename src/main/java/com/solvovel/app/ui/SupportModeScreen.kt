/*
 * Builds the support staff screen, which shows either a four-tab request shell or, once a request
 * is picked, that request's thread in its place.
 */
package com.solvovel.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun SupportModeScreen(vm: AppViewModel) {
    val lang = vm.language
    // Holds the id of the opened request, with null meaning no thread is open; remember keeps it
    // across recompositions.
    var openChat by remember { mutableStateOf<Int?>(null) }
    // An opened request replaces the tabbed shell until the thread is closed
    openChat?.let { id ->
        StaffThread(vm, id) { openChat = null }
        // Leaving early here means ModeShell is not composed at all while a thread is open.
        return
    }
    ModeShell(vm,
        L(lang, "Техподдержка", "Техподдержка", "Support"),
        listOf(
            L(lang, "Өтініштер", "Обращения", "Requests") to Icons.Filled.Inbox,
            L(lang, "ИИ қалдырған", "Отсеял ИИ", "AI filtered") to Icons.Filled.AutoAwesome,
            L(lang, "Жабылған", "Закрытые", "Closed") to Icons.Filled.CheckCircle,
            L(lang, "Материалдар", "Материалы", "Resources") to Icons.Filled.MenuBook,
        )
    ) { tab ->
        when (tab) {
            // The tab index must follow the order of the list above. Tabs 0 to 2 each pass one
            // status string to Inbox, and any higher index shows Resources.
            0 -> Inbox(vm, "open") { openChat = it }
            1 -> Inbox(vm, "ai") { openChat = it }
            2 -> Inbox(vm, "closed") { openChat = it }
            else -> Resources(vm)
        }
    }
}
