/*
 * Shows an admin screen that lists, adds, edits, hides and deletes either promo ads or news
 * banners, depending on whether `kind` is "promo". The list screen fetches items through
 * `adminContentList`, holds them in state keyed by `kind`, and reloads the whole list after every
 * toggle, delete or save. Editing happens on a local copy in a full-screen dialog. That copy is
 * sent whole by `adminContentSave`, optionally asking the server to translate it into RU and EN.
 * Promo items can also be previewed through `LaunchAdScreen` before they are saved.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.solvovel.app.data.PddApi
import com.solvovel.app.data.objects
import com.solvovel.app.ui.theme.pddBlue
import com.solvovel.app.ui.theme.pddGreen
import com.solvovel.app.ui.theme.pddRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Admin news banners & promo ads CRUD. */
suspend fun PddApi.adminContentList(kind: String): List<AdminContent> =
    objects(call("admin_content_list", params = mapOf("kind" to kind))
        .optJSONArray("items")).map { it.toAdminContent() }

// Each JSON object becomes one `AdminContent`, and the org.json `opt*` getters supply
// defaults for missing keys: 0 for ints, "" for strings and false for booleans. A server
// row without "active" therefore shows as inactive.
internal fun JSONObject.toAdminContent() = AdminContent(
    id = optInt("id"), mediaUrl = optString("media_url"),
    linkUrl = optString("link_url"), position = optInt("position"),
    active = optBoolean("active"), title = optString("title"),
    body = optString("body"), titleRu = optString("title_ru"),
    bodyRu = optString("body_ru"), titleEn = optString("title_en"),
    bodyEn = optString("body_en"), button = optString("button"),
    buttonRu = optString("button_ru"), buttonEn = optString("button_en"),
)

/**
 * Every field is posted on each save, including the RU/EN texts and button labels even when they
 * are hidden in the editor, so whatever they last held is sent again. Only the two URLs are
 * trimmed, while the texts go out exactly as typed.
 */
suspend fun PddApi.adminContentSave(kind: String, c: AdminContent, translate: Boolean): String {
    val d = call("admin_content_save", "POST", JSONObject()
        .put("kind", kind).put("id", c.id)
        .put("media_url", c.mediaUrl.trim()).put("link_url", c.linkUrl.trim())
        .put("title", c.title).put("body", c.body)
        .put("title_ru", c.titleRu).put("body_ru", c.bodyRu)
        .put("title_en", c.titleEn).put("body_en", c.bodyEn)
        .put("button", c.button).put("button_ru", c.buttonRu).put("button_en", c.buttonEn)
        .put("position", c.position).put("active", c.active)
        .put("auto_tr", translate))
    // The "message" string is the only result passed back to the editor, which checks it for
    // "translate_failed". When the key is absent, `optString` yields "".
    return d.optString("message")
}

/**
 * `action` is used directly as the call name, so one helper covers both "admin_content_toggle" and
 * "admin_content_delete" with the same kind and id body.
 */
suspend fun PddApi.adminContentOp(action: String, kind: String, id: Int) {
    call(action, "POST", JSONObject().put("kind", kind).put("id", id))
}

@Composable
fun AdminContentScreen(vm: AppViewModel, kind: String) {
    val lang = vm.language
    val isPromo = kind == "promo"
    val scope = rememberCoroutineScope()
    // All four state holders are remembered with `kind` as the key, so switching between promo and
    // news starts from an empty list, not-loaded, and no open dialog.
    val items = remember(kind) { androidx.compose.runtime.mutableStateListOf<AdminContent>() }
    val loaded = remember(kind) { mutableStateOf(false) }
    val editing = remember(kind) { mutableStateOf<AdminContent?>(null) }
    val deleting = remember(kind) { mutableStateOf<AdminContent?>(null) }

    // The list is replaced only after a successful fetch, so on failure the old items stay visible
    // and the error is reported. `loaded` is set true in both cases, so the placeholder never
    // stays up forever.
    // Runs the first fetch when the screen appears and runs it again each time `kind` changes.
    LaunchedEffect(kind, block = AdminContentLoadAction(vm, kind, items, loaded))

    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Text(
                if (isPromo) L(lang, "Қосымша ашылғанда басты беттің алдында толық экранда шығады. Бірнеше белсенді болса, кезекпен.",
                    "Показывается на весь экран при открытии приложения, перед главной. Несколько активных — по очереди.",
                    "Shown full screen when the app opens, before home. Several active ads take turns.")
                else L(lang, "Басты беттегі жаңалық баннерлері (сайтта да, қосымшада да).", "Баннеры новостей на главной (на сайте и в приложении).", "News banners on the home screen (site and app)."),
                modifier = Modifier.padding(top = 8.dp), color = mutedColor(), fontSize = 13.sp
            )
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.onBackground)
                    .clickable { editing.value = AdminContent() }.padding(14.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Add, null, tint = MaterialTheme.colorScheme.background)
                Text(L(lang, "Жаңасын қосу", "Добавить", "Add new"), modifier = Modifier.padding(start = 8.dp), color = MaterialTheme.colorScheme.background, fontWeight = FontWeight.Bold)
            }
        }
        when {
            // Before the first load finishes, three placeholder cards show. After loading, an
            // empty list shows "None yet", and otherwise nothing is added here and the cards below
            // follow.
            !loaded.value -> item { LoadingCards(3) }
            items.isEmpty() -> item { Text(L(lang, "Әзірге жоқ.", "Пока нет.", "None yet."), color = mutedColor()) }
        }
        // A plain copy of the state list is handed to `items`. Ids serve as lazy-list keys, and
        // Compose requires keys to be unique, so two rows sharing an id would fail.
        val snapshot = items.toList()
        items(snapshot.size, key = AdminContentItemsKey({ it.id }, snapshot), contentType = AdminContentItemsContentType(AdminContentItemsNoContentType, snapshot)) { index ->
            val content = snapshot[index]
            GlassCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    // Media is drawn only for URLs starting with "http", at 200dp tall for promo
                    // and 110dp for banners. Any other value shows no media at all.
                    if (content.mediaUrl.startsWith("http")) {
                        if (content.isVideo) VideoPlayer(content.mediaUrl, Modifier.fillMaxWidth().height(if (isPromo) 200.dp else 110.dp).clip(RoundedCornerShape(12.dp)), crop = true)
                        else coil.compose.AsyncImage(model = content.mediaUrl, contentDescription = null,
                            modifier = Modifier.fillMaxWidth().height(if (isPromo) 200.dp else 110.dp).clip(RoundedCornerShape(12.dp)),
                            contentScale = androidx.compose.ui.layout.ContentScale.Crop)
                    }
                    // The heading falls back from title to body to "—". For example, title "" and
                    // body "Sale" gives the heading "Sale".
                    Text(content.title.ifBlank { content.body.ifBlank { "—" } }, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp), maxLines = 2)
                    // The body line is skipped when it is blank or equal to the title. This stops
                    // a body-only item from showing the same text twice after the fallback above.
                    if (content.body.isNotBlank() && content.body != content.title) Text(content.body, color = mutedColor(), fontSize = 12.sp, maxLines = 3)
                    Text(if (content.active) L(lang, "Белсенді", "Активен", "Active") else L(lang, "Өшірулі", "Выключен", "Inactive"), color = if (content.active) pddGreen else mutedColor(), fontWeight = FontWeight.Bold, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        SmallAction(L(lang, "Өзгерту", "Изм.", "Edit"), pddBlue, AdminContentEditAction(content, editing))
                        // The label reflects the current `active` flag. The new state only appears
                        // after the reload that follows the server call.
                        SmallAction(if (content.active) L(lang, "Өшіру", "Скрыть", "Hide") else L(lang, "Іске қосу", "Вкл.", "Enable"), mutedColor(), AdminContentToggleAction(content, scope, vm, kind, items, loaded))
                        SmallAction(L(lang, "Жою", "Удалить", "Delete"), pddRed, AdminContentDeleteAction(content, deleting))
                    }
                }
            }
        }
        item { Spacer(Modifier.height(50.dp)) }
    }

    // The delete dialog closes before the request starts, so the confirmation can't be pressed
    // twice for one item.
    deleting.value?.let { item ->
        AlertDialog(onDismissRequest = { deleting.value = null },
            title = { Text(L(lang, "Жоясыз ба?", "Удалить?", "Delete?")) },
            text = { Text(item.title) },
            confirmButton = { TextButton(onClick = { deleting.value = null; runAdminContentOp(scope, vm, kind, items, loaded, "admin_content_delete", item.id) }) { Text(L(lang, "Жою", "Удалить", "Delete"), color = pddRed) } },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text(tr("cancel", lang)) } })
    }

    // A blank `AdminContent()` from the Add row and an existing item from Edit both open the same
    // editor. A successful save closes the editor and then reloads the list.
    editing.value?.let { item ->
        AdminContentEditor(vm = vm, kind = kind, initial = item,
            onDismiss = { editing.value = null },
            onSaved = { editing.value = null; scope.launch { loadAdminContent(vm, kind, items, loaded) } })
    }
}

// The list is replaced only after a successful fetch, so on failure the old items stay visible
// and the error is reported. `loaded` is set true in both cases, so the placeholder never
// stays up forever.
internal suspend fun loadAdminContent(vm: AppViewModel, kind: String, items: androidx.compose.runtime.snapshots.SnapshotStateList<AdminContent>, loaded: androidx.compose.runtime.MutableState<Boolean>) {
    try { val list = vm.api.adminContentList(kind); items.clear(); items.addAll(list) } catch (e: Throwable) { vm.reportError(e) }; loaded.value = true
}

// A failing action skips the reload and is reported. A failure during the reload itself is
// already handled inside `loadAdminContent`.
internal fun runAdminContentOp(scope: CoroutineScope, vm: AppViewModel, kind: String, items: androidx.compose.runtime.snapshots.SnapshotStateList<AdminContent>, loaded: androidx.compose.runtime.MutableState<Boolean>, action: String, id: Int) {
    scope.launch { try { vm.api.adminContentOp(action, kind, id); loadAdminContent(vm, kind, items, loaded) } catch (e: Exception) { vm.reportError(e) } }
}

/**
 * Renders a tinted, rounded text pill used as a button, with the background at 10% of the text
 * color.
 */
@Composable
private fun SmallAction(text: String, color: Color, onClick: () -> Unit) {
    Text(text, modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(color.copy(alpha = 0.1f))
        .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
        color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun AdminContentEditor(vm: AppViewModel, kind: String, initial: AdminContent, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val lang = vm.language
    val isPromo = kind == "promo"
    val scope = rememberCoroutineScope()
    // The editor works on its own copy, so the list on the screen is untouched until a save
    // succeeds and the list reloads.
    var c by remember { mutableStateOf(initial) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Auto-translation starts on while the RU texts are still empty.
    var auto by remember { mutableStateOf(initial.titleRu.isBlank() && initial.bodyRu.isBlank()) }
    var preview by remember { mutableStateOf(false) }

    // Setting `busy` swaps the Save button for a spinner, which blocks a second submit while one
    // is in flight. `err` is cleared so that an old message doesn't outlive a retry.
    fun save() {
        busy = true; err = null
        scope.launch {
            try {
                val r = vm.api.adminContentSave(kind, c, auto)
                // A failed translation still counts as a save: a notice is shown, and the editor
                // closes and the list reloads.
                if (r == "translate_failed") vm.showNotice(L(lang, "Сақталды, бірақ аударма сәтсіз болды.", "Сохранено, но перевод не удался.", "Saved, but translation failed."))
                onSaved()
            } catch (e: Exception) { err = if ((e.message ?: "") == "url") L(lang,
                "Сілтеме http:// немесе https:// деп басталуы керек.",
                "Ссылка должна начинаться с http:// или https://.", "Links must start with http:// or https://.") else e.message }
            busy = false
        }
    }

    // The dialog fills the screen and draws under the system bars. The fixed 36dp top padding on
    // the header keeps the header below them.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            Row(modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, top = 36.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onDismiss) { Text(tr("cancel", lang)) }
                // An id of 0 marks an item that has never been saved, and the header shows "New"
                // for it instead of "#id".
                Text(if (c.id == 0) L(lang, "Жаңа", "Новый", "New") else "#${c.id}", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                if (busy) CircularProgressIndicator(Modifier.size(22.dp).padding(end = 12.dp), strokeWidth = 2.dp)
                else TextButton(onClick = { save() }) { Text(L(lang, "Сақтау", "Сохранить", "Save"), fontWeight = FontWeight.Bold) }
            }
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 40.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {

                field(L(lang, "Фото / видео URL (jpg, png, webp, mp4, mov)", "Ссылка на фото / видео (jpg, png, webp, mp4, mov)", "Photo / video URL"), c.mediaUrl, uri = true) { c = c.copy(mediaUrl = it) }
                // The inline preview shows only images at http URLs. Video URLs get no preview
                // here.
                if (c.mediaUrl.startsWith("http") && !c.isVideo) coil.compose.AsyncImage(model = c.mediaUrl, contentDescription = null, modifier = Modifier.fillMaxWidth().height(if (isPromo) 220.dp else 120.dp).clip(RoundedCornerShape(12.dp)), contentScale = androidx.compose.ui.layout.ContentScale.Crop)

                field(L(lang, "Тақырып (заголовок)", "Заголовок", "Title"), c.title) { c = c.copy(title = it) }
                field(L(lang, "Мәтін (описание)", "Текст (описание)", "Text"), c.body, minLines = 4) { c = c.copy(body = it) }

                // Kazakh → RU/EN.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L(lang, "Сақтағанда орысша және ағылшынша аудару (ROVA)", "При сохранении перевести на русский и английский (ROVA)", "Translate to RU and EN on save (ROVA)"), modifier = Modifier.weight(1f), fontSize = 14.sp)
                    Switch(checked = auto, onCheckedChange = { auto = it })
                }
                // With auto-translate on, the manual RU/EN fields are hidden but keep their
                // values, which `adminContentSave` still sends along with auto_tr=true.
                if (!auto) {
                    field("Заголовок (RU)", c.titleRu) { c = c.copy(titleRu = it) }
                    field("Текст (RU)", c.bodyRu, minLines = 3) { c = c.copy(bodyRu = it) }
                    field("Title (EN)", c.titleEn) { c = c.copy(titleEn = it) }
                    field("Text (EN)", c.bodyEn, minLines = 3) { c = c.copy(bodyEn = it) }
                }

                // Button (CTA).
                if (isPromo) {
                    // Button labels can be edited only for promo items, though they are saved for
                    // both kinds.
                    field(L(lang, "Кнопка аты (ҚЗ), бос болса «Өту»", "Текст кнопки (KZ), пусто — «Өту»", "Button (KZ)"), c.button) { c = c.copy(button = it) }
                    field("Кнопка (RU)", c.buttonRu) { c = c.copy(buttonRu = it) }
                    field("Button (EN)", c.buttonEn) { c = c.copy(buttonEn = it) }
                }
                field(if (isPromo) L(lang, "Кнопканы басқанда ашылатын сілтеме", "Ссылка по кнопке", "Button link") else L(lang, "Басқанда ашылатын сілтеме (міндетті емес)", "Ссылка по нажатию (необязательно)", "Link (optional)"), c.linkUrl, uri = true) { c = c.copy(linkUrl = it) }

                // Only digits and '-' are kept, and anything that does not parse becomes 0. For
                // example, "1a2" becomes 12, "-" or "1-2" becomes 0, and a number too large for
                // Int also becomes 0. The field then shows that value at once, so clearing it
                // displays "0".
                field(L(lang, "Реті", "Порядок", "Order"), c.position.toString()) { v -> c = c.copy(position = v.filter { it.isDigit() || it == '-' }.toIntOrNull() ?: 0) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L(lang, "Белсенді", "Активен", "Active"), modifier = Modifier.weight(1f))
                    Switch(checked = c.active, onCheckedChange = { c = c.copy(active = it) })
                }

                if (isPromo) {
                    Text(
                        L(lang, "Телефонда қалай көрінеді", "Как выглядит на телефоне", "Preview"),
                        modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { preview = true }.padding(vertical = 10.dp),
                        color = pddBlue, fontWeight = FontWeight.Bold
                    )
                }
                // Save errors appear at the bottom of the form, below all fields.
                err?.let { Text(it, color = pddRed) }
            }
        }
    }

    // The preview renders the current unsaved copy, so changes can be checked without saving.
    if (preview) {
        Dialog(onDismissRequest = { preview = false }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
            LaunchAdScreen(c.asAd(), lang, onClose = { preview = false })
        }
    }
}

@Composable
private fun field(label: String, value: String, minLines: Int = 1, uri: Boolean = false, onValueChange: (String) -> Unit) {
    // A field is single-line only when `minLines` is 1. `uri` only switches the keyboard to the
    // URL layout and does not validate the text.
    OutlinedTextField(value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = minLines == 1, minLines = minLines, shape = RoundedCornerShape(14.dp), keyboardOptions = if (uri) KeyboardOptions(keyboardType = KeyboardType.Uri) else KeyboardOptions.Default)
}
