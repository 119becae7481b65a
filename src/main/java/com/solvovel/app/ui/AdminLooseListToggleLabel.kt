/*
 * Shows the visibility toggle label for a listing row, picking the Kazakh, Russian or English text
 * by language.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun RowScope.AdminLooseListToggleLabel(row: JSONObject, lang: String) {
    Text(
        L(
            lang,
            if (row.optString("status") == "active") "Жасыру" else "Көрсету",
            if (row.optString("status") == "active") "Скрыть" else "Показать",
            if (row.optString("status") == "active") "Hide" else "Show",
        )
    )
}
