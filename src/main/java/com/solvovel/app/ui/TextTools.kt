/*
 * Turns plain text into an AnnotatedString whose web addresses become underlined, coloured links.
 * An address in which PostLinks.pattern finds a numbered post becomes a clickable callback rather
 * than a URL link.
 */
package com.solvovel.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration

private val linkPattern = Regex("(https?://|www\\.)\\S+")

fun linkified(text: String, color: Color): AnnotatedString {
    return buildAnnotatedString {
        var last = 0
        linkPattern.findAll(text).forEach { m ->
            append(text.substring(last, m.range.first))
            val raw = m.value.trimEnd('.', ',', ')', '!', '?')
            val url = if (raw.startsWith("www.", true)) "https://$raw" else raw
            val linkStyles = TextLinkStyles(
                style = SpanStyle(color = color, textDecoration = TextDecoration.Underline)
            )
            // Group 1 of a PostLinks match must parse as an Int; otherwise the address falls
            // through to an ordinary URL link.
            val quoted = PostLinks.pattern.find(url)?.groupValues?.get(1)?.toIntOrNull()
            if (quoted != null) {
                pushLink(LinkAnnotation.Clickable(tag = "post$quoted", styles = linkStyles) {
                    PostLinks.open?.invoke(quoted)
                })
                append(raw)
            } else {
                pushLink(LinkAnnotation.Url(url = url, styles = linkStyles))
                append(raw)
            }
            pop()
            append(text.substring(m.range.first + raw.length, m.range.last + 1))
            last = m.range.last + 1
        }
        append(text.substring(last))
    }
}
