/*
 * Shows an eye icon whose variant depends on the listing's status.
 */
package com.solvovel.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.solvovel.app.data.Listing

@Composable
private fun ListingStatusIcon(listing: Listing) {
    // Only the exact string "active" gives VisibilityOff; any other status, including another
    // letter case, gives Visibility, and no content description is set.
    Icon(
        if (listing.status == "active") Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        null
    )
}
