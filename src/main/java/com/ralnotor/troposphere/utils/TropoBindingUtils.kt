package com.ralnotor.troposphere.utils

import android.text.Html
import android.widget.TextView

/**
 * Shows HTML markup as styled text; null shows nothing.
 */
fun setHtmlText(view: TextView, html: String?) {
    view.text = if (html == null) null else Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
}
