/*
 * Converts server JSON into duel models and wraps the duel endpoints of PddApi as suspend calls.
 * Calls that return state parse the response through toDuelState, which builds the room, both
 * players' picks and the optional question list. Decline and leave ignore the response.
 */
package com.solvovel.app.data

import org.json.JSONObject

/**
 * Maps question index to pick, and a null object gives an empty map. Entries whose key is not an
 * integer or whose value is not an object are skipped, so {"2":{…},"x":{…}} yields one entry keyed
 * 2.
 */
private fun JSONObject?.picks(): Map<Int, DuelPick> {
    if (this == null) return emptyMap()
    val out = HashMap<Int, DuelPick>()
    keys().forEach { k ->
        k.toIntOrNull()?.let { idx ->
            optJSONObject(k)?.let { p -> out[idx] = DuelPick(p.optInt("position"), p.optBoolean("correct")) }
        }
    }
    return out
}

/**
 * A missing or empty status becomes "waiting". left_by is null when absent or JSON null, while
 * friendship is null only when its key is absent.
 */
fun JSONObject.toDuelState() = DuelState(
    optInt("room_id"),
    optString("status").ifEmpty { "waiting" },
    optInt("total"),
    if (isNull("left_by") || !has("left_by")) null else optInt("left_by"),
    optInt("host_id"),
    optJSONObject("opponent")?.toSocialUser(),
    optJSONObject("mine").picks(),
    optJSONObject("theirs").picks(),
    optJSONArray("questions")?.objects()?.map { it.toQuestion() },
    if (has("friendship")) optString("friendship") else null,
)

// ─── Duels ───────────────────────────────────────────────────────────────────
suspend fun PddApi.duelInvite(userId: Int): DuelState =
    call("duel_invite", "POST", JSONObject().put("user_id", userId)).toDuelState()

/**
 * room_id is always sent; full adds full=1 to the query.
 */
suspend fun PddApi.duelState(roomId: Int, full: Boolean = false): DuelState =
    call("duel_state", params = buildMap { put("room_id", roomId.toString()); if (full) put("full", "1") }).toDuelState()

/** Joins a waiting random search (the state then carries the questions) or opens one. */
suspend fun PddApi.duelRandom(): DuelState = call("duel_random", "POST").toDuelState()

suspend fun PddApi.duelAccept(roomId: Int): DuelState =
    call("duel_accept", "POST", JSONObject().put("room_id", roomId)).toDuelState()

suspend fun PddApi.duelDecline(roomId: Int) {
    call("duel_decline", "POST", JSONObject().put("room_id", roomId))
}

suspend fun PddApi.duelLeave(roomId: Int) {
    call("duel_leave", "POST", JSONObject().put("room_id", roomId))
}

/** Sends the answer. */
suspend fun PddApi.duelAnswer(roomId: Int, qIndex: Int, position: Int): DuelState =
    call("duel_answer", "POST",
        JSONObject().put("room_id", roomId).put("q_index", qIndex).put("position", position)).toDuelState()

/**
 * Invites without a host object are dropped, and expiresIn stays null when expires_in is absent.
 */
suspend fun PddApi.duelInvites(): List<DuelInvite> {
    return call("duel_invites").optJSONArray("invites").objects().mapNotNull { o ->
        val host = o.optJSONObject("host")?.toSocialUser() ?: return@mapNotNull null
        DuelInvite(o.optInt("room_id"), o.optString("created_at"), host,
            if (o.has("expires_in")) o.optInt("expires_in") else null)
    }
}
