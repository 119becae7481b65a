/*
 * Holds one listing's text, contact fields, images, school and view count. status defaults to
 * "active" and imagePaths to empty, so callers may omit both.
 */
package com.solvovel.app.data

data class Listing(
    val id: Int,
    val kind: String,
    val title: String,
    val body: String,
    val city: String,
    val address: String,
    val price: String,
    val phone: String,
    val whatsapp: String,
    val instagram: String,
    val images: List<String>,
    val school: ListingSchool,
    val views: Int,
    val updatedAt: String,
    val status: String = "active",
    val imagePaths: List<String> = emptyList(),
)
