/*
 * Stores the most recently supplied WebView in shared nullable state, replacing any earlier one.
 */
package com.raldetro.ui.screens

import android.webkit.WebView

internal class WebViewRefUpdater(
    private val webViewRefState: androidx.compose.runtime.MutableState<WebView?>
) : (WebView) -> Unit {
    override fun invoke(webView: WebView) {
        webViewRefState.value = webView
    }
}
