package com.solvovel.app.data

import org.json.JSONObject

// ── AI chat (AiChatScreen) ───────────────────────────────────────────────────

/** The saved conversation with the assistant, oldest first. */
suspend fun PddApi.aiHistory(): List<AiMessage> =
    call("ai_history").optJSONArray("messages").objects().map { AiMessage(it.optString("role"), it.optString("content")) }

/** Asks the assistant; questionId names the test question being explained. Returns its markdown reply. */
suspend fun PddApi.aiSend(question: String, questionId: Int?): String {
    val b = JSONObject().put("question", question)
    if (questionId != null) b.put("question_id", questionId)
    return call("ai_send", "POST", b).getString("reply")
}

suspend fun PddApi.aiClear() { call("ai_clear", method = "POST") }
