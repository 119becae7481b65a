/*
 * The in-app web page (Route.Web) and the full-screen launch ad shown once after the splash.
 */
package com.solvovel.app.ui

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage

/**
 * JavaScript is switched on for the page below, which is why the lint check is suppressed; the top
 * bar's back action pops the app's navigation stack.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebScreen(vm: AppViewModel, url: String, title: String) {
    // Starts true and is handed to WebScreenClient, which is the only place that can change it;
    // the spinner below shows while it is true.
    val loading = remember { mutableStateOf(true) }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        ScreenTopBar(title, { vm.pop() })
        // Weight 1f gives this box all height under the top bar, and the WebView and the spinner
        // share it.
        Box(Modifier.weight(1f)) {
            // The factory runs only when the view is first created, so the settings, client,
            // session and URL are applied once per WebView.
            AndroidView({ ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    // The client is attached before loadUrl, so it already holds the loading state
                    // when the first page starts.
                    webViewClient = WebScreenClient(loading)
                    // The signed-in session goes with the page, so the site knows the user.
                    vm.api.shareSessionWithWebView()
                    // Loading comes last, after the client is set and the session is shared, so
                    // the first request already carries them.
                    loadUrl(url)
                }
            }, Modifier.fillMaxSize())
            // Drawn after the WebView in the same Box, so it sits on top of the page.
            if (loading.value) CenterLoading()
        }
    }
}

/** Full-screen promo: the picture or looping video, its texts and button in [lang], and a close X. */
@Composable
fun LaunchAdScreen(ad: LaunchAd, lang: String, onClose: () -> Unit) {
    val uri = LocalUriHandler.current
    // The empty clickable with no indication takes every tap on the backdrop, so taps do not reach
    // the screen underneath.
    Box(Modifier.fillMaxSize().background(Color.Black).clickable(remember { MutableInteractionSource() }, null) {}) {
        // With no mediaUrl the ad is plain black behind its texts; both video and image are
        // cropped to fill the screen.
        ad.mediaUrl?.let { url ->
            if (ad.isVideo) VideoPlayer(url, Modifier.fillMaxSize(), crop = true)
            else AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        IconButton(onClose, Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(8.dp), content = ComposableSingletons.whiteCloseIcon)
        Column(
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title is looked up by language; a missing or blank entry shows nothing.
            ad.title[lang]?.takeIf { it.isNotBlank() }?.let { Text(it, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
            ad.body[lang]?.takeIf { it.isNotBlank() }?.let { Text(it, color = Color.White, textAlign = TextAlign.Center) }
            // No linkUrl means no button; a missing label becomes an empty string, and the ad
            // closes before the link opens.
            ad.linkUrl?.let { link -> PrimaryButton(ad.button[lang].orEmpty(), { onClose(); uri.openUri(link) }) }
        }
    }
}
