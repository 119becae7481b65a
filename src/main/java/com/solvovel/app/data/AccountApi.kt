/*
 * Account endpoints the screens call and no other file wraps: the website QR sign-in and the
 * number plates (list, pin, spin, claim).
 */
package com.solvovel.app.data

import org.json.JSONObject

suspend fun PddApi.qrLoginInfo(token: String): QrLoginInfo =
    call("qr_login_info", params = mapOf("token" to token)).let { QrLoginInfo(it.optString("device"), it.optString("ip")) }

suspend fun PddApi.qrLoginConfirm(token: String) {
    call("qr_login_confirm", "POST", JSONObject().put("token", token))
}

/** A null userId lists the caller's own plates. */
suspend fun PddApi.plateList(userId: Int?): PlateList {
    val o = call("plate_list", params = userId?.let { mapOf("user_id" to "$it") } ?: emptyMap())
    val plates = o.optJSONArray("plates").objects().map { PlateInfo(it.optInt("id"), it.optString("digits"), it.optString("letters"), it.optString("region")) }
    return PlateList(plates, o.optInt("pinned_id").takeIf { it > 0 }, o.optBoolean("mine"))
}

/** The plate the user (null: the caller) pinned, or null when none is pinned. */
suspend fun PddApi.pinnedPlate(userId: Int?): PlateInfo? = plateList(userId).let { l -> l.plates.firstOrNull { it.id == l.pinnedId } }

/** plateId 0 unpins. */
suspend fun PddApi.platePin(plateId: Int) {
    call("plate_pin", "POST", JSONObject().put("plate_id", plateId))
}

suspend fun PddApi.plateSpin(region: String): PlateSpin = call("plate_spin", "POST", JSONObject().put("region", region)).let {
    PlateSpin(it.optString("digits"), it.optString("letters"), it.optString("region"), it.optBoolean("taken"), it.optBoolean("mine"),
        it.optInt("balance"), if (it.has("spins_left")) it.optInt("spins_left") else null)
}

/** Claims the last spin with this region; returns the new coin balance. */
suspend fun PddApi.plateClaim(region: String): Int = call("plate_claim", "POST", JSONObject().put("region", region)).optInt("balance")
