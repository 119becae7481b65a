/*
 * Holds reusable composable lambdas for icons, a header logo, a label and image-loading
 * placeholders. Each is created once as a val of a singleton object, so every read returns the
 * same lambda instance. The last two take Coil's loading state with a SubcomposeAsyncImageScope
 * receiver, which is the shape of SubcomposeAsyncImage's loading slot.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.Icons
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.solvovel.app.R

internal object ComposableSingletons {
    /**
     * Icons here pass a null contentDescription, so accessibility services treat them as
     * decorative.
     */
    val backIcon: @Composable() () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }

    val whiteCloseIcon: @Composable() () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = null, tint = Color.White)
    }

    /**
     * Draws the same icon with the same tint as whiteCloseIcon, but as its own property it is a
     * distinct lambda instance.
     */
    val secondWhiteCloseIcon: @Composable() () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = null, tint = Color.White)
    }

    val thirdWhiteCloseIcon: @Composable() () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = null, tint = Color.White)
    }

    val downloadIcon: @Composable() () -> Unit = {
        Icon(Icons.Filled.Download, contentDescription = null)
    }

    val whiteDownloadIcon: @Composable() () -> Unit = {
        Icon(Icons.Filled.Download, contentDescription = null, tint = Color.White)
    }

    /**
     * Draws nothing, for slots that require a composable but should stay empty.
     */
    val emptyContent: @Composable() () -> Unit = {
    }

    /**
     * The logo is inset 12dp from the start edge and drawn as a 34dp square.
     */
    val headerLogo: @Composable() () -> Unit = {
        Image(
            painterResource(R.drawable.header_logo),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 12.dp)
                .size(34.dp)
        )
    }

    /**
     * The label is a literal, not a string resource, so it does not change with the device locale.
     */
    val savePhotosText: @Composable() () -> Unit = {
        Text("Фотоны сақтау / Сохранить фото")
    }

    val emptyPlaceholder: @Composable() () -> Unit = {
    }

    /**
     * The loading state is ignored, and Shimmer gets a full-size modifier and a 0dp corner shape.
     */
    val shimmerLoading: @Composable() SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        { _ ->
            Shimmer(Modifier.fillMaxSize(), RoundedCornerShape(0.dp))
        }

    val spinnerLoading: @Composable() SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        { _ ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The spinner is centered in a box filling the image area.
                CircularProgressIndicator(color = Color.White)
            }
        }
}
