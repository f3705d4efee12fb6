/*
 * Tears down the streaming WebView when its Compose effect leaves. Game mode is cleared, the held
 * view is destroyed, and then both the ready callback and the state receive null.
 */
package com.zenletor

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class StreamingWebViewDisposable(
    private val onGameModeChanged: (Boolean) -> Unit,
    private val onWebViewReady: (WebView?) -> Unit,
    private val webViewState: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        onGameModeChanged(false)
        webViewState.value?.destroy()
        onWebViewReady(null)
        webViewState.value = null
    }
}
