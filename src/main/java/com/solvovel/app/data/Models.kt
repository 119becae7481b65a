/*
 * Maps server JSON onto the app's models and picks localized text from them. toDashboard reads
 * user and stats, then optional access details with defaults, and toQuestion builds its answers
 * through toAnswer. Shared helpers turn JSON null or empty strings into null, a null array into an
 * empty list, and relative media paths into URLs under SITE_ROOT.
 */
package com.solvovel.app.data

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * Being a getter, it rereads the pdd.server property on each use, and the added slash lets
 * relative paths resolve beneath it.
 */
private val SITE_ROOT get() = System.getProperty("pdd.server")?.let { "$it/" } ?: "https://quiz-site.example/"

fun Answer.text(language: String): String = localized(language, ru, kz, en)

fun Question.title(language: String): String = localized(language, ru, kz, en)

fun Question.explanation(language: String): String = localized(language, explanationRu, explanationKz, explanationEn)

/**
 * A missing ru or en falls back to kz, and for any other code a missing kz falls back to ru; if
 * both are null the result is empty.
 */
private fun localized(language: String, ru: String?, kz: String?, en: String?): String =
    when (language) {
        "ru" -> ru ?: kz
        "en" -> en ?: kz
        else -> kz ?: ru
    }.orEmpty()

fun JSONObject.toDashboard(): Dashboard {
    // user, stats and username are required, since the get calls throw JSONException without them,
    // while the other fields take defaults.
    val user = getJSONObject("user")
    val stats = getJSONObject("stats")
    val parsedStats =
        Stats(
            attempts = stats.optInt("attempts"),
            avgScore = stats.optDouble("avg_score", 0.0),
            passRate = stats.optInt("pass_rate"),
            bestScore = stats.optInt("best_score"),
            points = stats.optInt("points"),
            level = stats.optInt("level", 1),
            rank = stats.optInt("rank", 1),
            lastPpDelta = stats.optInt("last_pp_delta", 0),
            coins = stats.optInt("coins"),
        )

    return Dashboard(
        userId = user.optInt("id"),
        username = user.getString("username"),
        stats = parsedStats,
        mistakeCount = optInt("mistake_count"),
        questionCount = optInt("question_count"),
        isAdmin = optBoolean("is_admin"),
        access = optJSONObject("access")?.toAccess() ?: Access(true, null, 0, null, null, 0, 0, "", ""),
        isSupport = optBoolean("is_support"),
    )
}

private fun JSONObject.toAccess(): Access {
    val pending = optJSONObject("pending")
    val prices = optJSONObject("prices")
    val kaspi = optJSONObject("kaspi")
    return Access(
        active = optBoolean("active", true),
        until = optNullableString("until"),
        freeCount = optInt("free_count"),
        pendingPlan = pending?.optString("plan"),
        pendingAmount = pending?.optInt("amount"),
        weekPrice = prices?.optInt("week") ?: 0,
        monthPrice = prices?.optInt("month") ?: 0,
        kaspiCard = kaspi?.optString("card").orEmpty(),
        kaspiOwner = kaspi?.optString("owner").orEmpty(),
        realLocked = optBoolean("real_locked", false),
        practiceCount = optInt("practice_count", 40),
        plan = optNullableString("plan"),
        untilLabel = optNullableString("until_label"),
        school = optNullableString("school"),
    )
}

fun JSONObject.toQuestion(): Question =
    Question(
        id = getInt("question_id"),
        ru = optNullableString("question_ru"),
        kz = optNullableString("question_kz"),
        en = optNullableString("question_en"),
        explanationRu = optNullableString("explanation_ru"),
        explanationKz = optNullableString("explanation_kz"),
        explanationEn = optNullableString("explanation_en"),
        mediaQuestionUrl = optMediaUrl("media_question_url"),
        mediaExplanationUrl = optMediaUrl("media_explanation_url"),
        answers = optJSONArray("answers").objects().map { it.toAnswer() },
    )

private fun JSONObject.toAnswer(): Answer =
    Answer(
        position = getInt("position"),
        ru = optNullableString("answer_ru"),
        kz = optNullableString("answer_kz"),
        en = optNullableString("answer_en"),
        isCorrect = optInt("is_correct") == 1,
    )

/** A string field, with JSON null read as "". */
fun JSONObject.stringOrEmpty(k: String): String = if (isNull(k)) "" else optString(k)

fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    return List(length()) { getJSONObject(it) }
}

/**
 * A missing key, JSON null and "" all become null, so callers can chain ?: fallbacks.
 */
fun JSONObject.optNullableString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

/**
 * Relative paths resolve under SITE_ROOT, so "img/a.png" becomes SITE_ROOT followed by
 * "img/a.png", while absolute URLs are kept as given.
 */
fun JSONObject.optMediaUrl(key: String): String? =
    optNullableString(key)?.let { URI(SITE_ROOT).resolve(it).toString() }
