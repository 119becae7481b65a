package com.solvovel.app.ui

import android.content.Context
import android.net.Uri
import android.util.Base64

/** Reads a picked file through the content resolver as "data:<mime>;base64,…" for the upload fields. */
fun uriToDataUrl(context: Context, uri: Uri): String {
    val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    return "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
}
