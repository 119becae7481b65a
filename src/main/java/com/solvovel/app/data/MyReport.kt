/*
 * A plain class holding one report: its ids, question, reason, status, optional admin reply and
 * creation time.
 */
package com.solvovel.app.data

class MyReport(val id: Int, val targetId: Int, val question: String, val reason: String, val status: String, val adminReply: String?, val createdAt: String)
