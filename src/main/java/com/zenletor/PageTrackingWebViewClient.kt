package com.zenletor

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

class PageTrackingWebViewClient(
    private val refererState: MutableState<String?>,
    private val onGameModeChanged: (Boolean) -> Unit,
    private val gameBridgeToken: String
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        refererState.value = url
        if (isGameUrl(url)) {
            onGameModeChanged(true)
        }
        injectGameTracking(view, gameBridgeToken)
        super.onPageFinished(view, url)
    }
}
