/*
 * Turns server JSON objects into the app's social model classes and formats server timestamps for
 * display. Each toX extension reads its fields through the str, intOrNull and strings helpers or
 * through org.json opt getters. Optional fields that are absent therefore become null, empty or
 * zero. Fields read with getInt or getJSONObject, such as id and author, throw JSONException when
 * missing and abort the whole conversion. Nested objects use the matching converter, such as a
 * post's author through toSocialUser and its top comment through toComment. Both time functions
 * parse "yyyy-MM-dd HH:mm:ss" strings in serverZone and return the raw input unchanged when
 * parsing fails.
 */
package com.solvovel.app.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

private val serverZone: TimeZone = TimeZone.getTimeZone("GMT+05:00") // зона, в которой сервер отдаёт created_at

/**
 * Yields null for an absent key, a JSON null, or a value whose string form is empty, so callers
 * can use ?: or nullable fields without checking for "".
 */
private fun JSONObject.str(key: String): String? =
    if (isNull(key) || !has(key)) null else optString(key).takeIf { it.isNotEmpty() }

/**
 * Yields null only when the key is absent or null; a present value that optInt cannot read as a
 * number becomes 0.
 */
private fun JSONObject.intOrNull(key: String): Int? =
    if (isNull(key) || !has(key)) null else optInt(key)

/**
 * A null receiver, as optJSONArray gives for a missing key, yields an empty list; empty entries
 * are dropped, so ["a","","b"] becomes ["a","b"].
 */
private fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { optString(it) }.filter { it.isNotEmpty() }
}

fun JSONObject.toSocialUser() = SocialUser(
    id = getInt("id"),
    username = optString("username"),
    nickname = str("nickname"),
    avatarUrl = str("avatar_url"),
    points = intOrNull("points"),
    level = intOrNull("level"),
    verified = optBoolean("verified"),
    online = optBoolean("online"),
)

fun JSONObject.toComment() = SocialComment(
    id = getInt("id"),
    body = optString("body"),
    createdAt = optString("created_at"),
    author = getJSONObject("author").toSocialUser(),
    parentId = intOrNull("parent_id"),
    likesCount = optInt("likes_count"),
    liked = optBoolean("liked"),
)

fun JSONObject.toPost(): SocialPost {
    val arr = optJSONArray("image_urls")
    // The image_urls array wins when it has any non-empty entry; otherwise the single image_url
    // field gives a list of zero or one item, e.g. no array plus "x.jpg" yields ["x.jpg"].
    val images = arr.strings().ifEmpty { listOfNotNull(str("image_url")) }
    return SocialPost(
        id = getInt("id"),
        body = optString("body"),
        imageUrls = images,
        createdAt = optString("created_at"),
        author = getJSONObject("author").toSocialUser(),
        likesCount = optInt("likes_count"),
        commentsCount = optInt("comments_count"),
        liked = optBoolean("liked"),
        saved = optBoolean("saved"),
        topComment = optJSONObject("top_comment")?.toComment(),
    )
}

fun JSONObject.toMedia() = MessageMedia(
    kind = optString("kind"),
    url = optString("url"),
    durationMs = intOrNull("duration_ms"),
    name = str("name"),
)

/**
 * Unlike toRoomMessage, this keeps sender and receiver ids as plain ints, which are 0 when absent,
 * and carries reply-context fields that stay null for non-replies.
 */
fun JSONObject.toChatMessage() = ChatMessage(
    id = getInt("id"),
    senderId = optInt("sender_id"),
    receiverId = optInt("receiver_id"),
    body = optString("body"),
    imageUrls = optJSONArray("image_urls").strings(),
    media = optJSONArray("media").objects().map { it.toMedia() },
    createdAt = optString("created_at"),
    parentId = intOrNull("parent_id"),
    parentBody = str("parent_body"),
    parentSenderId = intOrNull("parent_sender_id"),
)

fun JSONObject.toRoomMessage() = RoomMessage(
    id = getInt("id"),
    body = optString("body"),
    imageUrls = optJSONArray("image_urls").strings(),
    media = optJSONArray("media").objects().map { it.toMedia() },
    createdAt = optString("created_at"),
    author = getJSONObject("author").toSocialUser(),
)

fun JSONObject.toRoom() = SocialRoom(
    id = getInt("id"),
    name = optString("name"),
    type = optString("type"),
    ownerId = optInt("owner_id"),
    membersCount = optInt("members_count"),
    avatarUrl = str("avatar_url"),
    visibility = optString("visibility"),
    slug = str("slug"),
)

/**
 * Each of room and user stays null when the server omits its object.
 */
fun JSONObject.toChatItem() = ChatListItem(
    kind = optString("kind"),
    id = getInt("id"),
    title = optString("title"),
    avatarUrl = str("avatar_url"),
    lastAt = optString("last_at"),
    unreadCount = optInt("unread_count"),
    room = optJSONObject("room")?.toRoom(),
    user = optJSONObject("user")?.toSocialUser(),
)

/**
 * actor is required here, so a notification without an actor object throws instead of being
 * converted.
 */
fun JSONObject.toNotification() = SocialNotification(
    id = optString("id"),
    type = optString("type"),
    postId = intOrNull("post_id"),
    createdAt = optString("created_at"),
    actor = getJSONObject("actor").toSocialUser(),
    text = str("text"),
    title = str("title"),
)

/**
 * level falls back to 1 rather than 0 when absent, as in toProfile.
 */
fun JSONObject.toLeader() = LeaderEntry(
    position = optInt("position"),
    user = getJSONObject("user").toSocialUser(),
    points = optInt("points"),
    level = optInt("level", 1),
)

/**
 * nickname is coerced to "" rather than null, and isFriend is three-state: null when the key is
 * missing or JSON null, otherwise the boolean.
 */
fun JSONObject.toProfile() = Profile(
    id = getInt("id"),
    username = optString("username"),
    nickname = str("nickname") ?: "",
    avatarUrl = str("avatar_url"),
    bio = optString("bio"),
    friendsCount = optInt("friends_count"),
    likesCount = optInt("likes_count"),
    attempts = optInt("attempts"),
    points = optInt("points"),
    lastPpDelta = optInt("last_pp_delta"),
    level = optInt("level", 1),
    rank = optInt("rank", 1),
    verified = optBoolean("verified"),
    online = optBoolean("online"),
    isFriend = if (has("is_friend") && !isNull("is_friend")) optBoolean("is_friend") else null,
    premiumPlan = optNullableString("premium_plan"),
    ratingHidden = optBoolean("rating_hidden"),
)

/**
 * nickname defaults to "" here too, so callers need no null check.
 */
fun JSONObject.toAdminUser() = AdminUser(
    id = getInt("id"),
    username = optString("username"),
    nickname = str("nickname") ?: "",
    points = optInt("points"),
    verified = optBoolean("verified"),
    isAdmin = optBoolean("is_admin"),
)

fun JSONObject.toDevice() = DeviceSession(
    id = getInt("id"),
    deviceName = optString("device_name"),
    platform = optString("platform"),
    ipMasked = optString("ip_masked"),
    lastActiveAt = optString("last_active_at"),
    isCurrent = optBoolean("is_current"),
)

/** "2024-09-20 14:32:11" (GMT+5) → относительное время на текущем языке. */
fun relativeTime(serverValue: String, lang: String): String {
    // A new formatter is built per call because SimpleDateFormat keeps mutable parsing state.
    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = serverZone }
    val date = runCatching { fmt.parse(serverValue) }.getOrNull() ?: return serverValue
    // Future timestamps give a negative difference, which is clamped to 0 and so shown as "now".
    val sec = ((System.currentTimeMillis() - date.time) / 1000).coerceAtLeast(0)
    // Any lang other than "ru" or "en" gets the third set of units.
    val ru = lang == "ru"; val en = lang == "en"
    val m = if (ru) "м" else if (en) "m" else "мин"
    val h = if (ru) "ч" else if (en) "h" else "сағ"
    val d = if (ru) "дн" else if (en) "d" else "күн"
    val w = if (ru) "нед" else if (en) "w" else "апта"
    val y = if (ru) "г" else if (en) "y" else "жыл"
    // Integer division truncates. 7200 s gives "2h" in en, and 864000 s (ten days) is at least one
    // week, so 864000 / 604800 gives "1w". A year counts as 365 days.
    return when {
        sec < 60 -> if (ru) "сейчас" else if (en) "now" else "қазір"
        sec < 3600 -> "${sec / 60}$m"
        sec < 86400 -> "${sec / 3600}$h"
        sec < 604800 -> "${sec / 86400}$d"
        sec < 31536000 -> "${sec / 604800}$w"
        else -> "${sec / 31536000}$y"
    }
}

/** Сегодня → время, иначе → дд.мм.гг чч:мм. */
fun displayDate(serverValue: String): String {
    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = serverZone }
    val date = runCatching { fmt.parse(serverValue) }.getOrNull() ?: return serverValue
    // Both calendars use serverZone, so "today" is judged by the server's calendar day, not the
    // device's.
    val now = Calendar.getInstance(serverZone)
    val that = Calendar.getInstance(serverZone).apply { time = date }
    val sameDay = now.get(Calendar.YEAR) == that.get(Calendar.YEAR) &&
        now.get(Calendar.DAY_OF_YEAR) == that.get(Calendar.DAY_OF_YEAR)
    val out = if (sameDay) SimpleDateFormat("HH:mm", Locale.getDefault())
    else SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault())
    // Output is also rendered in serverZone, so times show the server's clock rather than the
    // device's.
    out.timeZone = serverZone
    return out.format(date)
}
