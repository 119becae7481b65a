/*
 * Wraps server endpoints as suspend extensions on PddApi: password change, public listing search
 * and admin moderation, a school's own listing editing, WebRTC duel setup and signaling, and the
 * social feed. Each function builds query params or a JSON body, passes it to call and maps the
 * reply's nested objects into model classes through toListing and the strings
 * helper. The feed functions share one file, feed_cache.json in the given directory: feedAndCache
 * writes it and cachedFeed reads it back, so the cache holds only what the last unfiltered fetch
 * returned.
 */
package com.solvovel.app.data

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

const val LISTING_MAX_PER_SCHOOL = 10

/* ─────────────── Profile password ─────────────── */

suspend fun PddApi.changePassword(old: String, new: String, again: String) {
    call(
        "change_password", method = "POST",
        body = JSONObject().put("old_password", old)
            .put("new_password", new).put("new_password2", again),
    )
}

/* ─────────────── Listings ─────────────── */

private fun JSONArray?.strings(): List<String> {
    // A missing array gives an empty list instead of failing.
    if (this == null) return emptyList()
    // Empty entries are dropped, so an array of "a", "" and "b" yields two strings.
    return (0 until length()).map { optString(it) }.filter { it.isNotEmpty() }
}

fun JSONObject.toListing(): Listing {
    // Without a school object the listing gets ListingSchool(0, ""); kind and status default to
    // school and active when absent.
    val school = optJSONObject("school")
    return Listing(
        id = optInt("id"), kind = optString("kind", "school"),
        title = optString("title"), body = optString("body"),
        city = optString("city"), address = optString("address"),
        price = optString("price"), phone = optString("phone"),
        whatsapp = optString("whatsapp"), instagram = optString("instagram"),
        images = optJSONArray("images").strings(),
        school = ListingSchool(school?.optInt("id") ?: 0, school?.optString("name").orEmpty()),
        views = optInt("views"), updatedAt = optString("updated_at"),
        status = optString("status", "active"),
        imagePaths = optJSONArray("image_paths").strings(),
    )
}

suspend fun PddApi.listings(city: String = "", kind: String = "", query: String = "", page: Int = 0): ListingPage {
    // Only non-empty filters are sent, while page is always sent, so a call with no arguments
    // requests page 0 unfiltered.
    val p = mutableMapOf<String, String>()
    if (city.isNotEmpty()) p["city"] = city
    if (kind.isNotEmpty()) p["kind"] = kind
    if (query.isNotEmpty()) p["q"] = query
    p["page"] = page.toString()
    val json = call("listings", params = p)
    val arr = json.optJSONArray("listings")
    // getJSONObject throws if an element is not an object, which fails the whole page rather than
    // skipping it.
    val list = arr?.let { (0 until it.length()).map { i -> it.getJSONObject(i).toListing() } } ?: emptyList()
    val cityArr = json.optJSONArray("cities")
    // Each city becomes a name-to-count pair; a missing count reads as 0.
    val cities = cityArr?.let { (0 until it.length()).map { i ->
        val o = it.getJSONObject(i); o.optString("name") to o.optInt("count")
    } } ?: emptyList()
    // A reply without has_more reads as false.
    return ListingPage(list, json.optBoolean("has_more"), cities)
}

/**
 * Throws JSONException when the reply has no listing object.
 */
suspend fun PddApi.listing(id: Int): Listing =
    call("listing", params = mapOf("id" to id.toString()))
        .getJSONObject("listing").toListing()

suspend fun PddApi.adminHideListing(id: Int) {
    call("admin_listing_hide", method = "POST", body = JSONObject().put("id", id))
}

suspend fun PddApi.adminDeleteListing(id: Int) {
    call("admin_listing_delete", method = "POST", body = JSONObject().put("id", id))
}

/* ─────────────── Listings CRUD (autoschool's own) ─────────────── */

suspend fun PddApi.schoolListings(): List<Listing> {
    // A reply without a listings array returns an empty list.
    val arr = call("school_listings").optJSONArray("listings") ?: return emptyList()
    return (0 until arr.length()).map { arr.getJSONObject(it).toListing() }
}

suspend fun PddApi.saveSchoolListing(draft: ListingDraft, newImages: List<String>): Listing {
    // The id is sent as given, and images are split into existing ones to keep and newly supplied
    // strings, each sent as a JSON array.
    val body = JSONObject()
        .put("id", draft.id).put("kind", draft.kind)
        .put("title", draft.title).put("body", draft.body)
        .put("city", draft.city).put("address", draft.address)
        .put("price", draft.price).put("phone", draft.phone)
        .put("whatsapp", draft.whatsapp).put("instagram", draft.instagram)
        .put("keep_images", JSONArray(draft.keepImages))
        .put("new_images", JSONArray(newImages))
    // The saved listing comes back as the server returns it after the save.
    return call("school_listing_save", method = "POST", body = body)
        .getJSONObject("listing").toListing()
}

/**
 * Returns the status string from the reply, or an empty string when it is absent.
 */
suspend fun PddApi.toggleSchoolListing(id: Int): String =
    call("school_listing_toggle", method = "POST", body = JSONObject().put("id", id))
        .optString("status")

suspend fun PddApi.deleteSchoolListing(id: Int) {
    call("school_listing_delete", method = "POST", body = JSONObject().put("id", id))
}

/* ─────────────── WebRTC duel ─────────────── */

suspend fun PddApi.duelIce(): List<IceServerSpec> {
    val arr = call("duel_ice").optJSONArray("ice_servers") ?: return emptyList()
    return (0 until arr.length()).map { i ->
        val s = arr.getJSONObject(i)
        IceServerSpec(
            s.optJSONArray("urls").strings(),
            s.optString("username").ifEmpty { null },
            s.optString("credential").ifEmpty { null },
        )
    }
}

suspend fun PddApi.duelSignal(roomId: Int, kind: String, payload: String) {
    call("duel_signal", method = "POST",
        body = JSONObject().put("room_id", roomId).put("kind", kind).put("payload", payload))
}

suspend fun PddApi.duelSignals(roomId: Int, after: Long): List<DuelSignal> {
    // Only signals after the given id are requested; each result keeps its id, with 0 when
    // missing.
    val arr = call("duel_signals",
        params = mapOf("room_id" to roomId.toString(), "after" to after.toString()))
        .optJSONArray("signals") ?: return emptyList()
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        DuelSignal(o.optLong("id"), o.optString("kind"), o.optString("payload"))
    }
}

/* ─────────────── Feed cache ─────────────── */

// Reads the last stored feed; any read or parse failure yields an empty list.
fun cachedFeed(dir: File): List<SocialPost> = runCatching {
    objects(JSONArray(File(dir, "feed_cache.json").readText())).map { it.toPost() }
}.getOrElse { emptyList() }

suspend fun PddApi.feedAndCache(dir: File, friendsOnly: Boolean = false): List<SocialPost> {
    // friendsOnly adds filter=friends; a reply without posts is treated as an empty array.
    val posts = call("feed", params = if (friendsOnly) mapOf("filter" to "friends") else emptyMap()).optJSONArray("posts") ?: JSONArray()
    // Only the unfiltered feed overwrites the cache, so cachedFeed never returns a friends-only
    // list; write failures are ignored and the fetched posts are still returned.
    if (!friendsOnly) runCatching { File(dir, "feed_cache.json").writeText(posts.toString()) }
    return objects(posts).map { it.toPost() }
}
