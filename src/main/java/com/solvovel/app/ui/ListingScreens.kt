/*
 * Driving-school listings: the public directory (search, kind and city chips, paging, one listing's
 * page) and a school's own listings with the editor (new or edited, images kept or added, at most
 * LISTING_MAX_PER_SCHOOL). The list rows are ListingItemContent / MyListingItemContent.
 */
package com.solvovel.app.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.solvovel.app.data.LISTING_MAX_PER_SCHOOL
import com.solvovel.app.data.Listing
import com.solvovel.app.data.ListingDraft
import com.solvovel.app.data.ListingPage
import com.solvovel.app.data.listing
import com.solvovel.app.data.listings
import com.solvovel.app.data.saveSchoolListing
import com.solvovel.app.data.schoolListings
import kotlinx.coroutines.launch

/** The kinds a listing may have; "" is every kind. */
private val listingKinds = listOf("", "school")

/**
 * Turns a kind code into the label used on chips and cards. "" is the all-kinds entry, and a kind
 * not listed here is shown as its own raw text rather than dropped.
 */
fun kindLabel(kind: String, lang: String): String = when (kind) {
    "" -> L(lang, "Барлығы", "Все", "All")
    "school" -> L(lang, "Автомектеп", "Автошкола", "Driving school")
    else -> kind
}

@Composable fun kindChipLabel(s: String, lang: String) = Text(kindLabel(s, lang))
/**
 * Joins the city and its count with a middle dot, so city "X" with 12 listings reads "X · 12".
 */
@Composable fun cityChipLabel(city: String, count: Int) = Text("$city · $count")
/**
 * Returns a handler instead of acting at once. Clicking a kind always selects it, so tapping the
 * chip that is already active leaves it active.
 */
fun kindChipClick(s: String, state: MutableState<String>): () -> Unit = { state.value = s }
/**
 * Tapping the selected city again clears the filter. For example, with state "A", a tap on "A"
 * gives "" and a tap on "B" gives "B".
 */
fun cityChipClick(city: String, state: MutableState<String>): () -> Unit = { state.value = if (state.value == city) "" else city }
/**
 * The route carries only the listing id, so the detail screen loads its own copy instead of
 * reusing this card's data.
 */
fun listingCardClick(vm: AppViewModel, listing: Listing): () -> Unit = { vm.push(Route.ListingDetail(listing.id)) }

/**
 * A 76 dp thumbnail from the first image, followed by the title, the school, the city with the
 * kind, and the price when one is set.
 */
@Composable
fun ListingCard(vm: AppViewModel, listing: Listing, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(cardColor()).clickable(onClick = onClick).padding(10.dp)) {
        Box(Modifier.size(76.dp).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surface)) {
            // firstOrNull leaves the thumbnail box empty, without throwing, when a listing has no
            // images.
            listing.images.firstOrNull()?.let { AsyncImage(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        }
        Column(Modifier.padding(start = 12.dp).weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(listing.title, fontWeight = FontWeight.Bold, maxLines = 2)
            Text(listing.school.name, fontSize = 13.sp)
            Text(listing.city + " · " + kindLabel(listing.kind, vm.language), color = mutedColor(), fontSize = 13.sp)
            // A blank or whitespace-only price hides the price line entirely.
            if (listing.price.isNotBlank()) Text(listing.price, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        }
    }
}

/**
 * The filters live in local state. Changing any of them reloads from page 0 and replaces the list,
 * while More appends the next page to what is already shown.
 */
@Composable
fun ListingsScreen(vm: AppViewModel) {
    val lang = vm.language
    // "" for city and kind means no filter. This matches the first kind chip and a city chip that
    // has been tapped off.
    val city = remember { mutableStateOf("") }
    val kind = remember { mutableStateOf("") }
    val q = remember { mutableStateOf("") }
    // page changes only when a load succeeds. After a failed More it keeps the old number, so the
    // next press asks for the same page again.
    val page = remember { mutableStateOf(0) }
    val items = remember { mutableStateListOf<Listing>() }
    // last stays null until the first response arrives. It controls the city chips, the empty text
    // and the More button.
    val last = remember { mutableStateOf<ListingPage?>(null) }
    val scope = rememberCoroutineScope()
    // Only page 0 clears items before adding, so later pages accumulate. After pages 0, 1 and 2
    // load, all three pages' items are shown and page is 2. The query is trimmed before the
    // request, and a failure is reported while the list stays as it was.
    suspend fun load(p: Int) = runCatching { vm.api.listings(city.value, kind.value, q.value.trim(), p) }
        .onSuccess { if (p == 0) items.clear(); items.addAll(it.items); last.value = it; page.value = p }
        .onFailure { vm.reportError(it) }
    // The effect is keyed on the three filter values. Each keystroke in the search field changes
    // q, restarts the effect and cancels the previous page-0 load.
    LaunchedEffect(city.value, kind.value, q.value) { load(0) }
    Scaffold(topBar = { ScreenTopBar(L(lang, "Автомектептер", "Автошколы", "Driving schools"), { vm.pop() }) }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                OutlinedTextField(q.value, { q.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                    placeholder = { Text(L(lang, "Іздеу", "Поиск", "Search")) }, shape = RoundedCornerShape(14.dp))
            }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(listingKinds.size, key = { KindItemsKey({ it }, listingKinds)(it)!! }, contentType = KindItemsContentType(KindDefaultContentType, listingKinds)) {
                        KindItemContent(listingKinds, kind, lang)(this, it)
                    }
                }
            }
            // Cities come from the most recent response. The chip row is left out until a response
            // arrives, and also when the response lists no cities.
            val cities = last.value?.cities.orEmpty()
            if (cities.isNotEmpty()) item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(cities.size, key = { CityItemsKey({ (it as Pair<*, *>).first }, cities)(it)!! }, contentType = CityItemsContentType(CityDefaultContentType, cities)) {
                        CityItemContent(cities, city)(this, it)
                    }
                }
            }
            items(items.size, key = { ListingItemsKey({ (it as Listing).id }, items)(it)!! }, contentType = ListingItemsContentType({ "listing" }, items)) {
                ListingItemContent(items, vm)(this, it)
            }
            // The empty text waits for a response, so the screen shows no empty message during the
            // first load.
            if (last.value != null && items.isEmpty()) item { EmptyText() }
            // More appears only when the latest response reports hasMore as true. A null last or a
            // false value hides it.
            if (last.value?.hasMore == true) item {
                // Asks for the page after the last one that loaded. With page at 1, a press
                // requests page 2.
                SecondaryButton(L(lang, "Тағы", "Ещё", "More"), { scope.launch { load(page.value + 1) } })
            }
        }
    }
}

/**
 * Loads the listing on entry and again whenever id changes. A failure is reported and the loading
 * indicator stays on screen.
 */
@Composable
fun ListingDetailScreen(vm: AppViewModel, id: Int) {
    val lang = vm.language
    val ctx = LocalContext.current
    // null means the listing has not loaded yet. Until then the top bar title is empty.
    val item = remember { mutableStateOf<Listing?>(null) }
    LaunchedEffect(id) { runCatching { vm.api.listing(id) }.onSuccess { item.value = it }.onFailure { vm.reportError(it) } }
    // Passes the URI to an ACTION_VIEW intent. The phone, WhatsApp and Instagram buttons below all
    // go through it.
    fun open(url: String) = ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    Scaffold(topBar = { ScreenTopBar(item.value?.title ?: "", { vm.pop() }) }) { pad ->
        val l = item.value ?: return@Scaffold Box(Modifier.padding(pad)) { CenterLoading() }
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each image is 180 dp tall, and the images scroll side by side in one row.
                    items(l.images.size) { AsyncImage(l.images[it], null, Modifier.height(180.dp).clip(RoundedCornerShape(12.dp))) }
                }
            }
            item { Text(l.school.name + " · " + kindLabel(l.kind, lang), color = mutedColor()) }
            item { Text(l.body) }
            // Blank parts are dropped before joining with ", ". A city "X" with a blank address
            // shows just "X", with no trailing comma.
            item { Text(listOf(l.city, l.address).filter { it.isNotBlank() }.joinToString(", ")) }
            if (l.price.isNotBlank()) item { Text(l.price, fontWeight = FontWeight.Bold) }
            item { Text(L(lang, "${l.views} қаралым", "${l.views} просм.", "${l.views} views"), color = mutedColor(), fontSize = 13.sp) }
            if (l.phone.isNotBlank()) item { PrimaryButton(l.phone, { open("tel:" + l.phone) }) }
            // Only the digits are kept for the wa.me path, so "+1 (23) 4-5" becomes "12345".
            if (l.whatsapp.isNotBlank()) item { SecondaryButton("WhatsApp", { open("https://wa.me/" + l.whatsapp.filter(Char::isDigit)) }) }
            // A leading @ is removed, so "@name" and "name" open the same profile URL.
            if (l.instagram.isNotBlank()) item { SecondaryButton("Instagram", { open("https://instagram.com/" + l.instagram.removePrefix("@")) }) }
        }
    }
}

/** Loads the school's own listings; without a school session it asks to sign in to the cabinet. */
internal suspend fun loadMyListings(vm: AppViewModel, items: MutableState<List<Listing>>, unauthorized: MutableState<Boolean>) {
    // A success also clears unauthorized, so the sign-in prompt goes away once a load works. A
    // failure whose message is exactly "school_auth" switches to the sign-in state without
    // reporting anything. Any other failure is reported and leaves both states as they were.
    runCatching { vm.api.schoolListings() }
        .onSuccess { items.value = it; unauthorized.value = false }
        .onFailure { if (it.message == "school_auth") unauthorized.value = true else vm.reportError(it) }
}

/**
 * Has the same effect as calling loadMyListings with the same arguments.
 */
internal suspend fun loadListings(vm: AppViewModel, items: MutableState<List<Listing>>, unauthorized: MutableState<Boolean>) =
    loadMyListings(vm, items, unauthorized)

/**
 * A non-null listing opens the delete dialog for that listing, and null closes it.
 */
internal fun setConfirmDelete(state: MutableState<Listing?>, listing: Listing?) { state.value = listing }

/**
 * Builds a DeleteAndReload from these arguments and invokes it straight away.
 */
internal suspend fun deleteListingAndReload(vm: AppViewModel, listing: Listing, items: MutableState<List<Listing>>, unauthorized: MutableState<Boolean>) =
    DeleteAndReload(vm, listing, items, unauthorized)()

/**
 * Loads the school's listings once, when the screen is entered. The loaded flag controls the empty
 * text, the add button and the limit text.
 */
@Composable
fun MyListingsScreen(vm: AppViewModel) {
    val lang = vm.language
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<Listing>>(emptyList()) }
    val unauthorized = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf<Listing?>(null) }
    // Failures are handled inside loadMyListings, so loaded becomes true after the first attempt
    // whether it succeeded or not.
    LaunchedEffect(Unit) { loadMyListings(vm, items, unauthorized); loaded.value = true }
    // The dialog shows while confirmDelete holds a listing. Confirming closes the dialog first,
    // then starts the delete action for the listing captured as l.
    confirmDelete.value?.let { l ->
        AlertDialog(
            onDismissRequest = { setConfirmDelete(confirmDelete, null) },
            title = { Text(L(lang, "Хабарландыруды жою керек пе?", "Удалить объявление?", "Delete the listing?")) },
            text = { Text(l.title) },
            confirmButton = { TextButton({ setConfirmDelete(confirmDelete, null); ConfirmDeleteAction(scope, vm, l, items, unauthorized)() }) { Text(L(lang, "Жою", "Удалить", "Delete")) } },
            dismissButton = { TextButton({ setConfirmDelete(confirmDelete, null) }) { Text(L(lang, "Болдырмау", "Отмена", "Cancel")) } },
        )
    }
    Scaffold(topBar = { ScreenTopBar(L(lang, "Менің хабарландыруларым", "Мои объявления", "My listings"), { vm.pop() }) }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // In the unauthorized state only the sign-in text and the cabinet button appear.
            // return@LazyColumn skips the list, the empty text and the add button.
            if (unauthorized.value) {
                item { EmptyText(L(lang, "Автомектеп кабинетіне кіріңіз", "Войдите в кабинет автошколы", "Sign in to the driving-school cabinet")) }
                item { PrimaryButton(L(lang, "Кабинет", "Кабинет", "Cabinet"), { vm.push(Route.School) }) }
                return@LazyColumn
            }
            val list = items.value
            items(list.size, key = { ListingItemsKey({ (it as Listing).id }, list)(it)!! }, contentType = ListingItemsContentType({ "listing" }, list)) {
                MyListingItemContent(list, vm, scope, lang, items, unauthorized, confirmDelete)(this, it)
            }
            if (loaded.value && list.isEmpty()) item { EmptyText() }
            // The add button shows only while the count is below LISTING_MAX_PER_SCHOOL. With a
            // cap of 3, two listings show the button and three show the limit text.
            if (loaded.value && list.size < LISTING_MAX_PER_SCHOOL) item {
                PrimaryButton(L(lang, "Хабарландыру қосу", "Добавить объявление", "Add a listing"), { vm.push(Route.ListingEditor(null)) })
            } else if (loaded.value) item {
                EmptyText(L(lang, "Ең көбі $LISTING_MAX_PER_SCHOOL хабарландыру", "Не больше $LISTING_MAX_PER_SCHOOL объявлений", "At most $LISTING_MAX_PER_SCHOOL listings"))
            }
        }
    }
}

/**
 * A null listing means a new listing starts from an empty ListingDraft. Otherwise the draft is
 * seeded from the listing's fields and its imagePaths.
 */
@Composable
fun ListingEditorScreen(vm: AppViewModel, listing: Listing?) {
    val lang = vm.language
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val l = listing
    // remember has no key, so the draft is built on the first composition only. A different
    // listing passed later keeps the first draft.
    val draft = remember {
        mutableStateOf(if (l == null) ListingDraft() else ListingDraft(l.id, l.kind, l.title, l.body, l.city, l.address, l.price, l.phone, l.whatsapp, l.instagram, l.imagePaths))
    }
    // Newly picked images stay as URIs and are converted only when Save is pressed.
    val newImages = remember { mutableStateListOf<Uri>() }
    val busy = remember { mutableStateOf(false) }
    // A cancelled pick returns null and adds nothing. Picking the same image twice adds it twice.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let(newImages::add) }
    val d = draft.value
    // Each entry pairs a label and current value with a setter that copies d. The list is rebuilt
    // on each recomposition, so the setters always copy the latest draft.
    val fields = listOf(
        Triple(L(lang, "Тақырып", "Заголовок", "Title"), d.title) { v: String -> d.copy(title = v) },
        Triple(L(lang, "Сипаттама", "Описание", "Description"), d.body) { v: String -> d.copy(body = v) },
        Triple(L(lang, "Қала", "Город", "City"), d.city) { v: String -> d.copy(city = v) },
        Triple(L(lang, "Мекенжай", "Адрес", "Address"), d.address) { v: String -> d.copy(address = v) },
        Triple(L(lang, "Бағасы", "Цена", "Price"), d.price) { v: String -> d.copy(price = v) },
        Triple(L(lang, "Телефон", "Телефон", "Phone"), d.phone) { v: String -> d.copy(phone = v) },
        Triple("WhatsApp", d.whatsapp) { v: String -> d.copy(whatsapp = v) },
        Triple("Instagram", d.instagram) { v: String -> d.copy(instagram = v) },
    )
    Scaffold(topBar = { ScreenTopBar(if (l == null) L(lang, "Жаңа хабарландыру", "Новое объявление", "New listing") else l.title, { vm.pop() }) }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            items(fields.size) { i ->
                val (label, value, set) = fields[i]
                // Index 1 is the description entry, so it alone gets 4 as the last argument and
                // every other field gets 1.
                SettingsTextField("", value, { draft.value = set(it) }, label, "", if (i == 1) 4 else 1)
            }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // keepImages holds stored paths. Each is shown through the listing's images
                    // entry at the same position in imagePaths; when the path is not found,
                    // indexOf gives −1, getOrNull gives null, and the path itself is used. Tapping
                    // a thumbnail removes that path from the draft.
                    items(d.keepImages.size) { i ->
                        AsyncImage(l?.images?.getOrNull(l.imagePaths.indexOf(d.keepImages[i])) ?: d.keepImages[i], null, Modifier.size(72.dp).clip(RoundedCornerShape(10.dp))
                            .clickable { draft.value = d.copy(keepImages = d.keepImages - d.keepImages[i]) }, contentScale = ContentScale.Crop)
                    }
                    items(newImages.size) { i ->
                        AsyncImage(newImages[i], null, Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = RemoveImageAction(newImages, i)), contentScale = ContentScale.Crop)
                    }
                }
            }
            item { SecondaryButton(L(lang, "Сурет қосу", "Добавить фото", "Add a photo"), { picker.launch("image/*") }) }
            item {
                // busy goes to the button and is set before the coroutine starts. It is cleared
                // after either success or failure.
                PrimaryButton(L(lang, "Сақтау", "Сохранить", "Save"), busy.value) {
                    busy.value = true
                    scope.launch {
                        // draft.value is read when the button is pressed, and the new images are
                        // converted to data URLs at that point. On success the editor is popped;
                        // on failure the error is reported and the screen keeps its inputs.
                        runCatching { vm.api.saveSchoolListing(draft.value, newImages.map { uriToDataUrl(ctx, it) }) }
                            .onSuccess { vm.pop() }.onFailure { vm.reportError(it) }
                        busy.value = false
                    }
                }
            }
        }
    }
}
