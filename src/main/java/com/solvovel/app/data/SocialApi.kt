package com.solvovel.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a new object on every call, so the puts chained by callers never carry over between
 * requests.
 */
private fun userBody(userId: Int) = JSONObject().put("user_id", userId)

// ── Forum categories ─────────────────────────────────────────────────────────

suspend fun PddApi.categories(): List<CategoryInfo> =
    call("categories").optJSONArray("categories").objects().map { o ->
        val arr = o.optJSONArray("tiers")
        // "slug" is required and throws if absent. A missing "tiers" array gives an empty list,
        // but a non-integer tier makes the whole call throw.
        CategoryInfo(o.getString("slug"), arr?.let { a -> List(a.length(), a::getInt) } ?: emptyList())
    }

suspend fun PddApi.categoryQuiz(category: String, count: Int): List<Question> =
    call("category_quiz", params = mapOf("category" to category, "count" to "$count"))
        .optJSONArray("questions").objects().map { toQuestion(it) }

// ── Quiz history ─────────────────────────────────────────────────────────────

suspend fun PddApi.quizHistory(): List<HistoryEntry> =
    call("quiz_history").optJSONArray("results").objects().map { o ->
        HistoryEntry(o.getInt("id"), o.optInt("score"), o.optInt("total"),
            o.optBoolean("passed"), o.optString("created_at"))
    }

suspend fun PddApi.quizResultDetail(id: Int): ResultDetail {
    val r = call("quiz_result_detail", params = mapOf("id" to "$id"))
    val answers = r.optJSONObject("answers")
        ?.let { a -> a.keys().asSequence().associate { it.toInt() to a.getJSONObject(it).getInt("position") } }.orEmpty()
    return ResultDetail(
        r.optInt("score"), r.optInt("total"),
        r.optJSONArray("questions").objects().map { toQuestion(it) },
        answers,
    )
}

suspend fun PddApi.deleteQuizResults(ids: List<Int>) {
    // This shares its endpoint with deleteAllQuizResults, and the body decides the scope: an "ids"
    // list here, "all" there. An empty list still sends the request.
    call("delete_quiz_results", "POST", JSONObject().put("ids", JSONArray(ids)))
}

suspend fun PddApi.deleteAllQuizResults() {
    // Sends "all" instead of ids, so the server clears every result.
    call("delete_quiz_results", "POST", JSONObject().put("all", true))
}

// ── Leaderboard ──────────────────────────────────────────────────────────────

suspend fun PddApi.leaderboard(limit: Int): LeaderboardPayload {
    val r = call("leaderboard", params = mapOf("limit" to "$limit"))
    val leaders = r.optJSONArray("leaders").objects().map { toLeader(it) }
    // "me" is null when the server omits it.
    val me = r.optJSONObject("me")?.let { toLeader(it) }
    return LeaderboardPayload(leaders, me)
}

// ── Notifications ────────────────────────────────────────────────────────────

suspend fun PddApi.badgeCounts(): Pair<Int, Int> {
    val r = call("badge_counts")
    // First is the notification count, second is the chat count. Each is 0 when absent.
    return r.optInt("notifications") to r.optInt("chats")
}

/** Mark notifications seen server-side. */
suspend fun PddApi.markNotificationsSeen() { call("mark_notifications_seen", method = "POST") }

/** Mark all chats read server-side. */
suspend fun PddApi.markChatsSeen() { call("mark_chats_seen", method = "POST") }

suspend fun PddApi.notifications(): List<SocialNotification> =
    call("notifications").optJSONArray("notifications").objects().map { toNotification(it) }

// ── Feed ─────────────────────────────────────────────────────────────────────

suspend fun PddApi.feed(): List<SocialPost> =
    call("feed").optJSONArray("posts").objects().map { toPost(it) }

suspend fun PddApi.savedPosts(): List<SocialPost> =
    call("saved_posts").optJSONArray("posts").objects().map { toPost(it) }

suspend fun PddApi.createPost(body: String, images: List<String>) {
    call("create_post", "POST", JSONObject().put("body", body).put("images", JSONArray(images)))
}

suspend fun PddApi.deletePost(postId: Int) { call("delete_post", "POST", JSONObject().put("post_id", postId)) }

suspend fun PddApi.toggleLike(postId: Int): Pair<Boolean, Int> {
    val r = call("toggle_like", "POST", JSONObject().put("post_id", postId))
    // A response missing either field reads as not liked with 0 likes.
    return r.optBoolean("liked") to r.optInt("likes_count")
}

suspend fun PddApi.toggleSave(postId: Int): Boolean =
    call("toggle_save", "POST", JSONObject().put("post_id", postId)).optBoolean("saved")

suspend fun PddApi.comments(postId: Int): List<SocialComment> =
    call("comments", params = mapOf("post_id" to "$postId"))
        .optJSONArray("comments").objects().map { toComment(it) }

suspend fun PddApi.addComment(postId: Int, body: String, parentId: Int?) {
    val b = JSONObject().put("post_id", postId).put("body", body)
    // parent_id is omitted entirely for a top-level comment, not sent as null.
    if (parentId != null) b.put("parent_id", parentId)
    call("add_comment", "POST", b)
}

suspend fun PddApi.toggleCommentLike(commentId: Int): Pair<Boolean, Int> {
    val r = call("toggle_comment_like", "POST", JSONObject().put("comment_id", commentId))
    // A response missing either field reads as not liked with 0 likes.
    return r.optBoolean("liked") to r.optInt("likes_count")
}

// ── Contacts ─────────────────────────────────────────────────────────────────

suspend fun PddApi.contacts(): ContactsPayload {
    val r = call("contacts")
    return ContactsPayload(
        r.optJSONArray("friends").objects().map { toSocialUser(it) },
        r.optJSONArray("requests").objects().map { toSocialUser(it) },
    )
}

suspend fun PddApi.chatList(): List<ChatListItem> =
    call("chat_list", params = mapOf("v" to "2")).optJSONArray("items").objects().map { toChatItem(it) }

/** Hide a chat from the list. */
suspend fun PddApi.hideChat(kind: String, id: Int) {
    call("hide_chat", "POST", JSONObject().put("kind", kind).put("id", id))
}

suspend fun PddApi.respondFriend(userId: Int, accept: Boolean) {
    call("respond_friend", "POST", userBody(userId).put("accept", accept))
}

/** "friends" when this accepted the user's own request, else "pending". */
suspend fun PddApi.friendRequest(userId: Int): String = call("friend_request", "POST", userBody(userId)).optString("status")

suspend fun PddApi.searchUsers(query: String): List<SocialUser> =
    call("search_social", params = mapOf("query" to query)).optJSONArray("users").objects().map { toSocialUser(it) }

suspend fun PddApi.conversation(userId: Int): ConversationPayload {
    val r = call("conversation", params = mapOf("user_id" to "$userId"))
    return ConversationPayload(
        r.optJSONArray("messages").objects().map { toChatMessage(it) },
        // An absent or null is_friend counts as friend.
        isFriend = if (r.has("is_friend") && !r.isNull("is_friend")) r.optBoolean("is_friend") else true,
        // null when the server doesn't send other_online.
        otherOnline = if (r.has("other_online") && !r.isNull("other_online")) r.optBoolean("other_online") else null,
    )
}

suspend fun PddApi.sendMessage(
    userId: Int,
    body: String,
    images: List<String> = emptyList(),
    voice: String? = null,
    voiceDurationMs: Int? = null,
    parentId: Int? = null,
) {
    val b = userBody(userId).put("body", body).put("images", JSONArray(images))
    // voice_duration_ms is sent only together with voice and becomes 0 when the duration is null.
    // A duration without voice is dropped.
    if (voice != null) b.put("voice", voice).put("voice_duration_ms", voiceDurationMs ?: 0)
    // Zero or negative parent ids are treated as no reply and left out. addComment below sends any
    // non-null parentId as is.
    if (parentId != null && parentId > 0) b.put("parent_id", parentId)
    call("send_message", "POST", b)
}

suspend fun PddApi.deleteMessage(messageId: Int) {
    call("delete_message", "POST", JSONObject().put("message_id", messageId))
}

suspend fun PddApi.roomMessages(roomId: Int): RoomPayload {
    val r = call("room_messages", params = mapOf("room_id" to "$roomId"))
    return RoomPayload(
        r.optJSONArray("messages").objects().map { toRoomMessage(it) },
        canPost = r.optBoolean("can_post"),
    )
}

suspend fun PddApi.sendRoomMessage(roomId: Int, body: String) {
    call("send_room_message", "POST", JSONObject().put("room_id", roomId).put("body", body))
}

suspend fun PddApi.joinRoom(roomId: Int) {
    call("join_room", "POST", JSONObject().put("room_id", roomId))
}

suspend fun PddApi.news(): RoomPayload {
    val r = call("news")
    return RoomPayload(
        r.optJSONArray("messages").objects().map { toRoomMessage(it) },
        canPost = r.optBoolean("can_post"),
    )
}

suspend fun PddApi.sendNews(
    body: String,
    images: List<String>,
    video: String?,
    file: Attachment?,
) {
    val b = JSONObject().put("body", body).put("images", JSONArray(images))
    if (video != null) b.put("video", video)
    // A file without a name is sent as "file". The data URL goes under "file".
    if (file != null) b.put("file", file.dataUrl).put("file_name", file.name ?: "file")
    call("send_news", "POST", b)
}

// ── Profile ──────────────────────────────────────────────────────────────────

suspend fun PddApi.profile(): Profile {
    // Unlike the opt-based parsers, a response without "profile" throws instead of returning
    // defaults.
    val o = call("profile").getJSONObject("profile")
    return toProfile(o)
}

suspend fun PddApi.publicProfile(userId: Int): Profile {
    // A response without "profile" throws here too.
    val o = call("public_profile", params = mapOf("user_id" to "$userId")).getJSONObject("profile")
    return toProfile(o)
}

/** A non-null avatarDataUrl is sent as "avatar"; otherwise removeAvatar asks for the avatar to be removed. */
suspend fun PddApi.updateProfile(username: String, nickname: String, bio: String,
                                 avatarDataUrl: String?, removeAvatar: Boolean = false): Dashboard? {
    val b = JSONObject().put("username", username).put("nickname", nickname).put("bio", bio)
    // When both are given, the new avatar wins and remove_avatar is not sent.
    if (avatarDataUrl != null) b.put("avatar", avatarDataUrl)
    else if (removeAvatar) b.put("remove_avatar", true)
    val r = call("update_profile", "POST", b)
    // Returns null when the response carries no dashboard.
    return r.optJSONObject("dashboard")?.let { toDashboard(it) }
}

// ── Privacy / safety ─────────────────────────────────────────────────────────

suspend fun PddApi.blockedUsers(): List<SocialUser> =
    call("blocked_users").optJSONArray("users").objects().map { toSocialUser(it) }

suspend fun PddApi.blockUser(userId: Int) { call("block_user", "POST", userBody(userId)) }

suspend fun PddApi.unblockUser(userId: Int) { call("unblock_user", "POST", userBody(userId)) }

suspend fun PddApi.reportContent(type: String, targetId: Int, reason: String = "") {
    // An empty reason is still sent as a key.
    call("report_content", "POST",
        JSONObject().put("target_type", type).put("target_id", targetId).put("reason", reason))
}

suspend fun PddApi.deleteAccount(password: String) {
    call("delete_account", "POST", JSONObject().put("password", password))
}

// ── Devices ──────────────────────────────────────────────────────────────────

suspend fun PddApi.myDevices(): List<DeviceSession> =
    call("my_devices").optJSONArray("devices").objects().map { toDevice(it) }

suspend fun PddApi.endSession(deviceId: Int) {
    call("end_session", "POST", JSONObject().put("device_id", deviceId))
}

// ── Admin ────────────────────────────────────────────────────────────────────

suspend fun PddApi.redeemAdmin(code: String): Dashboard? =
    call("redeem_admin", "POST", JSONObject().put("code", code)).optJSONObject("dashboard")?.let { toDashboard(it) }

suspend fun PddApi.adminUsers(query: String): List<AdminUser> =
    call("admin_users", params = mapOf("query" to query)).optJSONArray("users").objects().map { toAdminUser(it) }

suspend fun PddApi.adminAdmins(): List<AdminUser> =
    call("admin_list_admins").optJSONArray("users").objects().map { toAdminUser(it) }

suspend fun PddApi.adminSetPoints(userId: Int, points: Int) {
    call("admin_set_pp", "POST", userBody(userId).put("points", points))
}

suspend fun PddApi.adminSetVerified(userId: Int, value: Boolean) {
    call("admin_set_verified", "POST", userBody(userId).put("verified", value))
}

suspend fun PddApi.adminSetAdmin(userId: Int, value: Boolean) {
    call("admin_set_admin", "POST", userBody(userId).put("is_admin", value))
}

/**
 * Returns an empty string when no code comes back.
 */
suspend fun PddApi.adminRegenPromo(): String = call("admin_regen_promo", method = "POST").optString("code")

suspend fun PddApi.clearProgress(): Dashboard? =
    call("clear_progress", method = "POST").optJSONObject("dashboard")?.let { toDashboard(it) }

suspend fun PddApi.deactivateAdmin(): Dashboard? =
    call("deactivate_admin", method = "POST").optJSONObject("dashboard")?.let { toDashboard(it) }

// ── Message requests ─────────────────────────────────────────────────────────

suspend fun PddApi.messageRequests(): List<MessageRequest> =
    call("message_requests").optJSONArray("requests").objects().map { o ->
        MessageRequest(toSocialUser(o.getJSONObject("user")), o.optString("body"),
            o.optString("last_at"), o.optInt("unread_count"))
    }

// ── Notification prefs ───────────────────────────────────────────────────────

suspend fun PddApi.notificationPrefs(): NotificationPrefs {
    // A missing "prefs" object yields the NotificationPrefs defaults. A missing single key within
    // it reads as true.
    val p = call("notification_prefs").optJSONObject("prefs")
        ?: return NotificationPrefs()
    return NotificationPrefs(
        likes = p.optBoolean("likes", true), comments = p.optBoolean("comments", true),
        replies = p.optBoolean("replies", true), messages = p.optBoolean("messages", true),
        broadcasts = p.optBoolean("broadcasts", true), duels = p.optBoolean("duels", true),
    )
}

suspend fun PddApi.setNotificationPrefs(v: NotificationPrefs) {
    call("set_notification_prefs", "POST", JSONObject()
        .put("likes", v.likes).put("comments", v.comments).put("replies", v.replies)
        .put("messages", v.messages).put("broadcasts", v.broadcasts).put("duels", v.duels))
}

// ── Open a post by id ────────────────────────────────────────────────────────

suspend fun PddApi.post(id: Int): SocialPost = toPost(call("get_post", params = mapOf("post_id" to "$id")).getJSONObject("post"))

// ── Admin console ────────────────────────────────────────────────────────────

suspend fun PddApi.adminPanel(section: String, query: String): AdminPanelData {
    val r = call("admin_panel", params = mapOf("section" to section, "q" to query))
    return AdminPanelData(
        stats = r.optJSONArray("stats").objects().map { AdminStat(it.optString("label"), it.optString("value")) },
        items = r.optJSONArray("items").objects().map { o ->
            AdminItem(
                key = if (o.has("key") && !o.isNull("key")) o.optInt("key") else null,
                title = o.optString("title"),
                subtitle = o.optString("subtitle"),
                badges = o.optJSONArray("badges").objects().map { AdminBadge(it.optString("text"), it.optBoolean("on")) },
                lines = o.optJSONArray("lines")?.let { a -> List(a.length()) { i -> a.getString(i) } } ?: emptyList(),
                actions = o.optJSONArray("actions").objects().map { a ->
                    AdminAction(
                        label = a.optString("label"), op = a.optString("op"),
                        params = a.optJSONObject("params") ?: JSONObject(),
                        danger = a.optBoolean("danger"), confirm = a.optBoolean("confirm"),
                        input = a.optJSONObject("input")?.let {
                            AdminInput(it.optString("key"), it.optString("hint"), it.optBoolean("numeric"))
                        },
                    )
                },
            )
        },
        search = r.optBoolean("search"),
    )
}

/** Execute an admin panel op. `value`, when non-null, is sent along as "value". */
suspend fun PddApi.adminOp(action: AdminAction, value: String?) {
    // Re-parsing the params text gives an independent copy, so adding "op" and "value" never
    // changes the AdminAction's own params object, which may be reused for later ops. A key named
    // "op" inside params is overwritten by action.op.
    val p = JSONObject(action.params.toString()).put("op", action.op)
    if (value != null) p.put("value", value)
    call("admin_op", "POST", p)
}

suspend fun PddApi.adminQuestion(id: Int): List<AdminField> =
    call("admin_question", params = mapOf("id" to "$id")).optJSONArray("fields").objects().map {
        AdminField(it.optString("key"), it.optString("label"), it.optString("value"))
    }

suspend fun PddApi.adminSaveQuestion(id: Int, fields: Map<String, String>) {
    val f = JSONObject()
    fields.forEach { (k, v) -> f.put(k, v) }
    // This uses the same "admin_op" endpoint as adminOp, with "op" selecting the action. All field
    // values are sent as strings.
    call("admin_op", "POST", JSONObject().put("op", "save_question").put("id", id).put("fields", f))
}

// ── Bot quiz ─────────────────────────────────────────────────────────────────

suspend fun PddApi.botQuiz(count: Int): List<Question> =
    call("bot_quiz", params = mapOf("count" to "$count")).optJSONArray("questions").objects().map { toQuestion(it) }

// ── Broadcast ────────────────────────────────────────────────────────────────

suspend fun PddApi.adminBroadcast(title: String, body: String) {
    call("admin_broadcast", "POST", JSONObject().put("title", title).put("body", body))
}

// ── Public profile: user's posts ─────────────────────────────────────────────

suspend fun PddApi.userPosts(userId: Int): List<SocialPost> =
    call("user_posts", params = mapOf("user_id" to "$userId")).optJSONArray("posts").objects().map { toPost(it) }

// ── My question reports ──────────────────────────────────────────────────────

suspend fun PddApi.myReports(lang: String): List<MyReport> =
    call("my_reports").optJSONArray("reports").objects().map { r ->
        val q = r.optJSONObject("question")
        // Text is picked by lang: "ru" and "en" read their own field, and any other lang reads
        // "kz". A blank result then falls back to "kz". With no question object, qText is empty.
        val qText = q?.let { o ->
            when (lang) { "ru" -> o.optString("ru"); "en" -> o.optString("en"); else -> o.optString("kz") }
                .ifBlank { o.optString("kz") }
        }.orEmpty()
        // A report with no readable text is shown by target id, e.g. target_id 42 with blank texts
        // gives "#42".
        MyReport(
            id = r.optInt("id"),
            targetId = r.optInt("target_id"),
            question = qText.ifBlank { "#${r.optInt("target_id")}" },
            reason = r.optString("reason"),
            status = r.optString("status"),
            adminReply = r.optString("admin_reply").takeIf { it.isNotBlank() },
            createdAt = r.optString("created_at"),
        )
    }

// ── Admin: delete question reports by id ─────────────────────────────────────

suspend fun PddApi.adminDeleteReports(ids: List<Int>) {
    // Also goes through "admin_op", with the "delete_reports" op.
    call("admin_op", "POST", JSONObject().put("op", "delete_reports").put("ids", JSONArray(ids)))
}

// ── Hide my rating ───────────────────────────────────────────────────────────

/** Read the current "hide rating" flag from the server. */
suspend fun PddApi.hideRating(): Boolean = call("hide_rating").optBoolean("hidden")

/** Set the hide flag. */
suspend fun PddApi.setHideRating(hidden: Boolean) {
    call("hide_rating", "POST", JSONObject().put("hidden", hidden))
}
