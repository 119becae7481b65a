/*
 * Builds the admin panel and its admin route screens on top of the view model's API calls.
 * AdminPanelScreen keeps the current section key and a drawer to switch it. It shows its own
 * overview or content screens, then staffSection, and otherwise AdminServerSection, which renders
 * whatever the server's adminPanel returns. Item actions go through adminSectionStart to the
 * question editor, an input dialog, a confirm dialog or adminOp, and every op is followed by a
 * reload of the section. The route screens share AdminUserList, which loads users and lets each
 * screen supply its own row.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.solvovel.app.data.AdminAction
import com.solvovel.app.data.AdminField
import com.solvovel.app.data.AdminItem
import com.solvovel.app.data.AdminPanelData
import com.solvovel.app.data.AdminUser
import com.solvovel.app.data.adminAdmins
import com.solvovel.app.data.adminBroadcast
import com.solvovel.app.data.adminOp
import com.solvovel.app.data.adminPanel
import com.solvovel.app.data.adminQuestion
import com.solvovel.app.data.adminUsers
import com.solvovel.app.ui.theme.pddGreen
import com.solvovel.app.ui.theme.pddRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Отправляет рассылку; при успехе отмечает её отправленной и очищает поля формы. */
internal suspend fun sendBroadcast(
    vm: AppViewModel,
    title: MutableState<String>,
    body: MutableState<String>,
    sent: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // Whether the call succeeds or fails, busy is cleared after the try/catch. On failure the
    // title and body are kept, so the user can send again without retyping.
    try {
        // Both fields are trimmed before sending, so text with spaces at either end goes out
        // without them.
        vm.api.adminBroadcast(title.value.trim(), body.value.trim())
        sent.value = true
        vm.showNotice("✓")
        title.value = ""
        body.value = ""
    } catch (e: Exception) {
        vm.reportError(e)
    }
    busy.value = false
}

/** AdminMore's form sends through the same broadcast. */
internal fun sendBroadcast(scope: CoroutineScope, vm: AppViewModel, title: MutableState<String>, body: MutableState<String>) {
    // Fresh sent and busy states are passed in, so only the notice and the cleared title and body
    // reach the caller's form.
    scope.launch { sendBroadcast(vm, title, body, mutableStateOf(false), mutableStateOf(true)) }
}

// The panel's sections: the app's own screens (staffSection, overview), then the server's.
private val adminSections = listOf(
    AdminSection("overview", "Шолу", "Обзор", "Overview"),
    AdminSection("moderation", "Модерация", "Модерация", "Moderation"),
    AdminSection("support", "Техподдержка", "Техподдержка", "Support"),
    AdminSection("useradmin", "Қолданушылар", "Пользователи", "Users"),
    AdminSection("supportstaff", "Қызметкерлер", "Сотрудники", "Staff"),
    AdminSection("testaccounts", "Тест аккаунттар", "Тестовые аккаунты", "Test accounts"),
    AdminSection("coins", "Монеталар", "Монеты", "Coins"),
    AdminSection("calibration", "Калибровка", "Калибровка", "Calibration"),
    AdminSection("listings", "Хабарландырулар", "Объявления", "Listings"),
    AdminSection("schools", "Автомектептер", "Автошколы", "Schools"),
    AdminSection("promo", "Жарнама", "Реклама", "Promo"),
    AdminSection("news", "Жаңалықтар", "Новости", "News"),
    AdminSection("access", "Қолжетімділік", "Доступ", "Access"),
    AdminSection("reports", "Шағымдар", "Жалобы", "Reports"),
    AdminSection("questions", "Сұрақтар", "Вопросы", "Questions"),
)

/**
 * The drawer is driven by two sources that are kept in step: the drawer boolean and the Material
 * drawerState. Admin mode hides the back arrow and adds a way back to normal staff mode.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminPanelScreen(vm: AppViewModel, adminMode: Boolean = false) {
    val lang = vm.language
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val drawer = remember { mutableStateOf(false) }
    val promo = remember { mutableStateOf("") }
    val sec = remember { mutableStateOf("overview") }
    // This effect moves the drawer when the flag changes, for example when the menu icon sets it
    // to true.
    LaunchedEffect(drawer.value) { if (drawer.value) drawerState.open() else drawerState.close() }
    // This copies swipe or scrim closes back into the flag. Without it the flag would stay true
    // after a swipe, and the next menu tap would not change the effect key, so the drawer would
    // not reopen.
    LaunchedEffect(drawerState.currentValue) { drawer.value = drawerState.currentValue == DrawerValue.Open }
    // Admin mode falls back to normal once the dashboard says this user is no admin (e.g. after "Deactivate admin").
    if (adminMode) LaunchedEffect(vm.dashboard?.isAdmin) { if (vm.dashboard?.isAdmin == false) StaffModeState.set(ctx, "normal") }
    // The title is looked up by section key. A key missing from adminSections gives an empty
    // title.
    val title = adminSections.firstOrNull { it.key == sec.value }?.let { L(lang, it.kz, it.ru, it.en) } ?: ""
    ModalNavigationDrawer(drawerState = drawerState, drawerContent = {
        ModalDrawerSheet {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
                if (adminMode) TextButton({ StaffModeState.set(ctx, "normal") }) { Text("← " + L(lang, "Қалыпты режим", "Обычный режим", "Normal mode")) }
                // Picking a section swaps the body below and closes the drawer in a single click.
                adminSections.forEach { s -> Text(L(lang, s.kz, s.ru, s.en), Modifier.fillMaxWidth().clickable { sec.value = s.key; drawer.value = false }.padding(horizontal = 20.dp, vertical = 12.dp), fontWeight = if (s.key == sec.value) FontWeight.Bold else FontWeight.Normal) }
                HorizontalDivider()
                // These entries open separate routes, not sections. In admin mode the staff mode
                // is set to "normal" before the push.
                listOf(Route.AdminUsers to L(lang, "Іздеу", "Поиск", "Search users"), Route.AdminPoints to "PP", Route.AdminVerify to L(lang, "Галочка", "Галочка", "Verified"),
                    Route.AdminGrant to L(lang, "Әкімші беру", "Выдать админа", "Grant admin"), Route.AdminList to L(lang, "Әкімшілер", "Админы", "Admins")).forEach { (r, label) ->
                    Text(label, Modifier.fillMaxWidth().clickable { drawer.value = false; if (adminMode) StaffModeState.set(ctx, "normal"); vm.push(r) }.padding(horizontal = 20.dp, vertical = 12.dp))
                }
                HorizontalDivider()
                // The code line is only shown after the promo state holds text, which starts
                // empty.
                if (promo.value.isNotEmpty()) Text(promo.value, Modifier.padding(horizontal = 20.dp, vertical = 8.dp), fontWeight = FontWeight.Bold)
                // The promo and drawer states are handed to the helper together with the view
                // model.
                TextButton({ scope.launch { adminPanelRegeneratePromo(vm, promo, drawer) } }) { Text(L(lang, "Промокодты жаңарту", "Новый промокод", "Regenerate promo code")) }
                // After deactivation, the effect keyed on dashboard?.isAdmin switches admin mode
                // back to normal once the dashboard reports false.
                TextButton({ scope.launch { adminPanelDeactivate(vm) } }) { Text(L(lang, "Әкімшіліктен бас тарту", "Сложить полномочия админа", "Deactivate admin"), color = pddRed) }
            }
        }
    }) {
        Scaffold(topBar = {
            TopAppBar(title = { Text(title, fontWeight = FontWeight.Bold) }, navigationIcon = {
                Row {
                    // The back arrow appears only outside admin mode. In admin mode the drawer's
                    // first button is the way out.
                    if (!adminMode) IconButton({ vm.pop() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                    IconButton({ drawer.value = true }) { Icon(Icons.Filled.Menu, null) }
                }
            })
        }, containerColor = MaterialTheme.colorScheme.background) { pad ->
            Column(Modifier.padding(pad).fillMaxSize()) {
                val key = sec.value
                // Overview, promo and news have their own screens. Any other key is first offered
                // to staffSection, and the server-described section is drawn only when that
                // returns false.
                if (key == "overview") AdminOverview(vm) else if (key == "promo" || key == "news") AdminContentScreen(vm, key) else if (!staffSection(vm, key)) AdminServerSection(vm, key)
            }
        }
    }
}

// A section the server describes (admin_panel): stats, an optional search, item cards and their actions.
@Composable
private fun AdminServerSection(vm: AppViewModel, sec: String) {
    // The section content comes entirely from an AdminPanelData fetched for this section key.
    val lang = vm.language
    val scope = rememberCoroutineScope()
    // Query, data, loading, selection and editor states are keyed on sec, so switching sections
    // resets them and shows the spinner until the new data arrives.
    val query = remember(sec) { mutableStateOf("") }
    val data = remember(sec) { mutableStateOf<AdminPanelData?>(null) }
    val loading = remember(sec) { mutableStateOf(false) }
    val selecting = remember(sec) { mutableStateOf(false) }
    val selected = remember(sec) { mutableStateListOf<Int>() }
    val editQuestion = remember(sec) { mutableStateOf<Int?>(null) }
    // The dialog states are not keyed on sec, so they outlive a section switch.
    val inputText = remember { mutableStateOf("") }
    val inputFor = remember { mutableStateOf<AdminAction?>(null) }
    val confirmFor = remember { mutableStateOf<AdminAction?>(null) }
    // Loading reruns only when sec changes. Typing in the search field does not reload; only the
    // Find button does.
    LaunchedEffect(sec) { adminSectionLoad(vm, sec, query, data, loading) }
    // While data is null the spinner is drawn instead. That includes a first load that failed,
    // because a failure leaves data untouched.
    val d = data.value ?: return CenterLoading()
    val items = d.items
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { d.stats.forEach { Column(Modifier.clip(RoundedCornerShape(12.dp)).background(cardColor()).padding(10.dp)) { Text(it.value, fontWeight = FontWeight.Bold); Text(it.label, fontSize = 12.sp, color = mutedColor()) } } }
            // The search field is shown only when the server marks the section searchable, and its
            // text is sent with every later load.
            if (d.search) OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text(L(lang, "Іздеу", "Поиск", "Search")) },
                trailingIcon = { TextButton({ scope.launch { adminSectionRefresh(vm, sec, query, data, loading) } }) { Text(L(lang, "Табу", "Найти", "Find")) } })
            // Selection mode is offered only when at least one item carries a key, because only
            // keyed items get a checkbox.
            if (items.any { it.key != null }) Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                // Entering or leaving selection mode clears the selection both ways, so old picks
                // never carry over.
                TextButton({ selecting.value = !selecting.value; selected.clear() }) { Text(if (selecting.value) tr("cancel", lang) else L(lang, "Таңдау", "Выбрать", "Select")) }
                // A snapshot copy of the selection is passed together with the live list. Delete
                // stays disabled while nothing is selected.
                if (selecting.value) TextButton({ scope.launch { adminSectionDeleteReports(vm, selected.toList(), selected, selecting, sec, query, data, loading) } }, enabled = selected.isNotEmpty()) { Text(tr("delete", lang), color = pddRed) }
            }
        }
        if (items.isEmpty()) item { Text("—", modifier = Modifier.padding(16.dp), color = mutedColor()) }
        // Each item's key is its own key, or its title when it has none. LazyColumn needs the keys
        // to be unique within the list.
        val keyOf = AdminSectionItemsKey({ (it as AdminItem).key ?: it.title }, items)
        // When the key function gives null, the index itself becomes the key.
        items(items.size, key = { keyOf(it) ?: it }, contentType = AdminSectionItemsContentType(AdminSectionItemsNoContentType, items)) {
            // A content object holding all section state is built for each item and invoked with
            // this item scope and index.
            AdminSectionItemContent(items, selected, selecting, scope, vm, data, sec, query, loading, editQuestion, inputText, inputFor, confirmFor)(this, it)
        }
        item { Spacer(modifier = Modifier.padding(bottom = 24.dp)) }
    }
    // The dialog closes before the op is launched. The numeric flag only selects the keyboard
    // type; the text is sent as typed.
    inputFor.value?.let { a ->
        AlertDialog(onDismissRequest = { inputFor.value = null }, title = { Text(a.label) },
            text = { OutlinedTextField(inputText.value, { inputText.value = it }, singleLine = true, placeholder = { Text(a.input?.hint.orEmpty()) },
                keyboardOptions = KeyboardOptions(keyboardType = if (a.input?.numeric == true) KeyboardType.Number else KeyboardType.Text)) },
            confirmButton = { TextButton({ inputFor.value = null; adminRunOp(scope, vm, a, inputText.value, sec, query, data, loading) }) { Text("OK") } },
            dismissButton = { TextButton({ inputFor.value = null }) { Text(tr("cancel", lang)) } })
    }
    // The confirm button repeats the action's label, shown in red for danger actions.
    confirmFor.value?.let { a ->
        AlertDialog(onDismissRequest = { confirmFor.value = null }, title = { Text(a.label) },
            confirmButton = { TextButton({ confirmFor.value = null; adminRunOp(scope, vm, a, null, sec, query, data, loading) }) { Text(a.label, color = if (a.danger) pddRed else MaterialTheme.colorScheme.primary) } },
            dismissButton = { TextButton({ confirmFor.value = null }) { Text(tr("cancel", lang)) } })
    }
    // Closing the editor, whether by saving or cancelling, reloads the section so edited questions
    // show their new text.
    editQuestion.value?.let { qid -> AdminQuestionEditor(vm, qid) { editQuestion.value = null; scope.launch { adminSectionLoad(vm, sec, query, data, loading) } } }
}

/**
 * On failure the error is reported and data keeps its previous value, so the list shown does not
 * go blank.
 */
internal suspend fun adminSectionLoad(vm: AppViewModel, sec: String, query: MutableState<String>, data: MutableState<AdminPanelData?>, loading: MutableState<Boolean>) {
    loading.value = true
    runCatching { vm.api.adminPanel(sec, query.value) }.onSuccess { data.value = it }.onFailure(vm::reportError)
    loading.value = false
}

/**
 * The section is reloaded even when the op failed, so the list always reflects the server after
 * any attempt.
 */
private fun adminRunOp(scope: CoroutineScope, vm: AppViewModel, action: AdminAction, value: String?, sec: String, query: MutableState<String>, data: MutableState<AdminPanelData?>, loading: MutableState<Boolean>) {
    scope.launch { runCatching { vm.api.adminOp(action, value) }.onFailure(vm::reportError); adminSectionLoad(vm, sec, query, data, loading) }
}

// An item action: the question editor, an input or a confirm dialog, or the op at once.
internal fun adminSectionStart(editQuestion: MutableState<Int?>, inputText: MutableState<String>, inputFor: MutableState<AdminAction?>, confirmFor: MutableState<AdminAction?>, scope: CoroutineScope, vm: AppViewModel,
                               sec: String, query: MutableState<String>, data: MutableState<AdminPanelData?>, loading: MutableState<Boolean>, action: AdminAction) {
    // The checks run in order, so an action with both an input and confirm gets only the input
    // dialog. edit_question goes to the editor whatever its other flags are.
    when {
        // optInt gives 0 when the params lack an id.
        action.op == "edit_question" -> editQuestion.value = action.params.optInt("id")
        // The input is cleared each time the dialog opens, so a previous value never shows up in a
        // new action.
        action.input != null -> { inputText.value = ""; inputFor.value = action }
        action.confirm -> confirmFor.value = action
        else -> adminRunOp(scope, vm, action, null, sec, query, data, loading)
    }
}

/**
 * Subtitle and badges are drawn only when present. Badges that are on are green, the rest muted,
 * and every action becomes a button.
 */
@Composable
internal fun AdminItemCard(item: AdminItem, onAction: (AdminAction) -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(cardColor()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(item.title, fontWeight = FontWeight.Bold)
        if (item.subtitle.isNotEmpty()) Text(item.subtitle, color = mutedColor(), fontSize = 13.sp)
        if (item.badges.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { item.badges.forEach { ModTag(it.text, if (it.on) pddGreen else mutedColor()) } }
        item.lines.forEach { Text(it, fontSize = 12.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { item.actions.forEach { a -> TextButton({ onAction(a) }) { Text(a.label, color = if (a.danger) pddRed else MaterialTheme.colorScheme.primary) } } }
    }
}

// The question editor: one field per editable field the server gives, saved with save_question.
@Composable
private fun AdminQuestionEditor(vm: AppViewModel, qid: Int, onDone: () -> Unit) {
    // Fields and values are keyed on qid. Editing another question refetches and replaces the
    // edits.
    val scope = rememberCoroutineScope()
    val fields = remember(qid) { mutableStateOf<List<AdminField>?>(null) }
    val values = remember(qid) { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Values start from the fields the server sent. If two fields share a key, the last one wins.
    LaunchedEffect(qid) { runCatching { vm.api.adminQuestion(qid) }.onSuccess { f -> fields.value = f; values.value = f.associate { it.key to it.value } }.onFailure(vm::reportError) }
    Dialog(onDismissRequest = onDone) {
        Column(Modifier.clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each keystroke builds a new map with that field replaced, so the state change is
            // observed.
            fields.value?.forEach { f -> OutlinedTextField(values.value[f.key].orEmpty(), { values.value = values.value + (f.key to it) }, Modifier.fillMaxWidth(), label = { Text(f.label) }) }
            // adminQuestionSave receives onDone, so the dialog closes through the same path as
            // cancel.
            Row { TextButton(onDone) { Text(tr("cancel", vm.language)) }; Button({ scope.launch { adminQuestionSave(vm, qid, values.value, onDone) } }) { Text(tr("save", vm.language)) } }
        }
    }
}

// ── The user list that the staff "useradmin" section opens users from ──

@Composable
fun AdminUsers(vm: AppViewModel, onOpen: (Int) -> Unit) {
    // A separate plain list used by the staff user section. Rows are raw JSON objects rather than
    // AdminUser.
    val q = remember { mutableStateOf("") }
    val rows = remember { mutableStateListOf<JSONObject>() }
    // Every change of the query restarts the effect, and LaunchedEffect cancels the previous load,
    // so only the newest search fills the rows.
    LaunchedEffect(q.value) { adminUsersLoad(vm, q, rows) }
    LazyColumn(Modifier.fillMaxSize()) {
        item { OutlinedTextField(q.value, { q.value = it }, Modifier.fillMaxWidth().padding(12.dp), singleLine = true, placeholder = { Text(L(vm.language, "Логин немесе аты", "Логин или имя", "Login or name")) }) }
        // The row key is the JSON id, which optInt turns into 0 when missing.
        items(rows.size, key = AdminUsersItemsKey({ (it as JSONObject).optInt("id") }, rows), contentType = AdminUsersItemsContentType(AdminUsersItemsNoContentType, rows)) { AdminUserItem(rows, it, onOpen) }
    }
}

// ── Route screens: one user list, each with its own row ──

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AdminUserList(vm: AppViewModel, title: String, search: Boolean, load: suspend (String) -> List<AdminUser>, row: @Composable (AdminUser, () -> Unit) -> Unit) {
    // Each route screen passes its own loader and row. A row receives an onChanged callback so it
    // can ask for a reload.
    val query = remember { mutableStateOf("") }
    // version is a reload key: changing it reruns the load with the same query. It is passed on to
    // AdminListItemContent together with the row.
    val version = remember { mutableStateOf(0) }
    val users = remember { mutableStateOf<List<AdminUser>>(emptyList()) }
    // A failed load is reported and the previous list stays on screen.
    LaunchedEffect(query.value, version.value) { runCatching { load(query.value) }.onSuccess { users.value = it }.onFailure(vm::reportError) }
    Scaffold(topBar = { TopAppBar(title = { Text(title, fontWeight = FontWeight.Bold) }, navigationIcon = { IconButton({ vm.pop() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } }) }, containerColor = MaterialTheme.colorScheme.background) { pad ->
        val list = users.value
        LazyColumn(Modifier.padding(pad).fillMaxSize().padding(horizontal = 12.dp)) {
            if (search) item { OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text(L(vm.language, "Логин немесе аты", "Логин или имя", "Login or name")) }) }
            // The dash is also shown before the first load completes, since the list starts empty.
            if (list.isEmpty()) item { Text("—", modifier = Modifier.padding(16.dp), color = mutedColor()) }
            // Rows are keyed by user id, which must be unique in each loaded list.
            items(list.size, key = AdminListItemKey({ it.id }, list), contentType = AdminListContentType(AdminListNoContentType, list)) { AdminListItemContent(list, row, version)(this, it) }
            item { Spacer(modifier = Modifier.padding(bottom = 24.dp)) }
        }
    }
}

@Composable
private fun AdminUserLine(user: AdminUser, modifier: Modifier = Modifier) {
    Column(modifier.padding(vertical = 10.dp)) {
        Text("@${user.username}" + (if (user.verified) " ✓" else "") + (if (user.isAdmin) " · admin" else ""), fontWeight = FontWeight.Bold)
        Text("${user.nickname} · ${user.points} PP", color = mutedColor(), fontSize = 12.sp)
    }
}

/**
 * The row ignores onChanged because this screen changes nothing.
 */
@Composable
fun AdminUsersScreen(vm: AppViewModel) = AdminUserList(vm, L(vm.language, "Қолданушылар", "Пользователи", "Users"), true, { vm.api.adminUsers(it) }) { u, _ -> AdminUserLine(u) }

/**
 * refresh keeps the onChanged of the last row composed, so the save dialog can reload the list.
 */
@Composable
fun AdminPointsScreen(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    val editing = remember { mutableStateOf<AdminUser?>(null) }
    val text = remember { mutableStateOf("") }
    val refresh = remember { mutableStateOf<() -> Unit>({}) }
    // Tapping a row fills the field with the user's current points and opens the dialog.
    AdminUserList(vm, "PP", true, { vm.api.adminUsers(it) }) { u, onChanged -> refresh.value = onChanged; AdminUserLine(u, Modifier.fillMaxWidth().clickable { text.value = u.points.toString(); editing.value = u }) }
    // The field keeps digits only. toIntOrNull is null for empty text or a value past
    // Int.MAX_VALUE, such as 99999999999, and then save does nothing.
    editing.value?.let { u ->
        AlertDialog(onDismissRequest = { editing.value = null }, title = { Text("@${u.username}") },
            text = { OutlinedTextField(text.value, { v -> text.value = v.filter { it.isDigit() } }, singleLine = true, label = { Text("PP") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)) },
            confirmButton = { TextButton({ text.value.toIntOrNull()?.let { v -> scope.launch { AdminPointsSave(vm, u, v, refresh.value, editing)() } } }) { Text(tr("save", vm.language)) } },
            dismissButton = { TextButton({ editing.value = null }) { Text(tr("cancel", vm.language)) } })
    }
}

/**
 * The switch shows the loaded verified flag, and the row's onChanged is handed to the toggle.
 */
@Composable
fun AdminVerifyScreen(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    AdminUserList(vm, L(vm.language, "Галочка", "Галочка", "Verified"), true, { vm.api.adminUsers(it) }) { u, onChanged ->
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) { AdminUserLine(u, Modifier.weight(1f)); Switch(u.verified, { scope.launch { toggleAdminVerified(vm, u, onChanged) } }) }
    }
}

/**
 * The button reads Revoke or Grant from the user's isAdmin flag as loaded.
 */
@Composable
fun AdminGrantScreen(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    AdminUserList(vm, L(vm.language, "Әкімші беру", "Выдать админа", "Grant admin"), true, { vm.api.adminUsers(it) }) { u, onChanged ->
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            AdminUserLine(u, Modifier.weight(1f))
            TextButton({ scope.launch { AdminGrantAction(vm, u, onChanged)() } }) { Text(if (u.isAdmin) L(vm.language, "Алу", "Снять", "Revoke") else L(vm.language, "Беру", "Выдать", "Grant")) }
        }
    }
}

/**
 * This screen has no search field, and its loader ignores the query.
 */
@Composable
fun AdminListScreen(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    AdminUserList(vm, L(vm.language, "Әкімшілер", "Админы", "Admins"), false, { vm.api.adminAdmins() }) { u, onChanged ->
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            AdminUserLine(u, Modifier.weight(1f))
            TextButton({ scope.launch { AdminRevokeAction(vm, u, onChanged)() } }) { Text(L(vm.language, "Алу", "Снять", "Revoke"), color = pddRed) }
        }
    }
}
