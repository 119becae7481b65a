package com.solvovel.app.data

import org.json.JSONArray
import org.json.JSONObject

// Plain-function forms of the JSON parsers in Models.kt and SocialModels.kt, as several callers
// write them. They live in a file of their own, since beside the extensions they would have the
// same JVM signatures.
/** A POST whose body is given as a map. */
internal suspend fun PddApi.call(action: String, body: Map<String, Any?>): JSONObject = call(action, "POST", JSONObject(body))

fun objects(array: JSONArray?): List<JSONObject> = array.objects()
fun toDashboard(o: JSONObject): Dashboard = o.toDashboard()
fun toQuestion(o: JSONObject): Question = o.toQuestion()
fun toSocialUser(o: JSONObject) = o.toSocialUser()
fun toComment(o: JSONObject) = o.toComment()
fun toPost(o: JSONObject) = o.toPost()
fun toChatMessage(o: JSONObject) = o.toChatMessage()
fun toRoomMessage(o: JSONObject) = o.toRoomMessage()
fun toChatItem(o: JSONObject) = o.toChatItem()
fun toNotification(o: JSONObject) = o.toNotification()
fun toLeader(o: JSONObject) = o.toLeader()
fun toProfile(o: JSONObject) = o.toProfile()
fun toAdminUser(o: JSONObject) = o.toAdminUser()
fun toDevice(o: JSONObject) = o.toDevice()
