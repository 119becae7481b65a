/*
 * A WebView client that clears a shared Compose loading flag whenever a page finishes loading.
 */
package com.solvovel.app.ui

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class WebScreenClient(
    private val loading: MutableState<Boolean>
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        // Nothing in this class sets the flag back to true, so whoever holds the state must do
        // that.
        loading.value = false
    }
}
