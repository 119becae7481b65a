/*
 * Fetches launch ads on an IO coroutine and hands out at most one per process. prefetch starts a
 * single fetch, shared through job, that picks the ad after the one saved as last time. take waits
 * up to 1200 ms for that fetch, then retries once with a new fetch and sets used so later calls
 * return null.
 */
package com.solvovel.app.ui

import android.content.Context
import com.solvovel.app.data.HomeBanner
import com.solvovel.app.data.PddApi
import com.solvovel.app.data.objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

object LaunchAdLoader {
    private var job: Deferred<LaunchAd?>? = null
    private var used = false

    fun prefetch(context: Context, api: PddApi) {
        if (job != null || used) return
        val prefs = context.applicationContext.getSharedPreferences("launch_ad", Context.MODE_PRIVATE)
        job = CoroutineScope(Dispatchers.IO).async {
            val ads = runCatching { api.launchAds() }.getOrElse { emptyList() }
            if (ads.isEmpty()) return@async null
            // Rotate to the ad after the one shown last time.
            val last = prefs.getInt("last", 0)
            val idx = ads.indexOfFirst { it.id == last }
            // For example, ids [3,5,8] with last 8 give index 2, which wraps to ads[0]; an unknown
            // last id also starts at ads[0].
            val next = if (idx >= 0) ads[(idx + 1) % ads.size] else ads[0]
            prefs.edit().putInt("last", next.id).apply()
            next
        }
    }

    suspend fun take(context: Context, api: PddApi): LaunchAd? {
        if (used) return null
        prefetch(context, api)
        used = true
        // If the first attempt yields nothing, start a fresh fetch and wait once more.
        return withTimeoutOrNull(1200) { job?.await() }
            ?: run {
                // Clearing both lets prefetch start a new fetch; used is set again straight after.
                job = null; used = false
                prefetch(context, api); used = true
                withTimeoutOrNull(1200) { job?.await() }
            }
    }
}

/** The active items of one kind ("promo" launch ads, "news" home banners) that the admin manages, in order. */
internal suspend fun PddApi.contentItems(kind: String): List<AdminContent> =
    call("content_list", params = mapOf("kind" to kind)).optJSONArray("items").objects().map { it.toAdminContent() }

suspend fun PddApi.launchAds(): List<LaunchAd> = contentItems("promo").map { it.asAd() }

suspend fun PddApi.homeBanners(): List<HomeBanner> = contentItems("news").map {
    val ad = it.asAd()
    HomeBanner(ad.id, ad.mediaUrl, ad.linkUrl, ad.title, ad.body)
}
