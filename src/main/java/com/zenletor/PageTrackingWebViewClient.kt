/*
 * Records each finished page URL as the referer and reports game mode to the host. It injects a
 * script that calls JokerBridge.updateGameMode with the shared token, once on load and again on
 * every popstate or hashchange.
 */
package com.zenletor

import android.net.Uri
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
        // Only switches game mode on here; leaving a game path is reported as false by the
        // injected script.
        if (isGameUrl(url)) {
            onGameModeChanged(true)
        }
        injectGameTracking(view, gameBridgeToken)
        super.onPageFinished(view, url)
    }
}

fun isGameUrl(url: String?) = Uri.parse(url.orEmpty()).path.orEmpty().contains("/game/")

fun injectGameTracking(view: WebView?, token: String) = view?.evaluateJavascript(
    "(()=>{let r=()=>JokerBridge.updateGameMode('$token',location.pathname.includes('/game/'));" +
        "r();addEventListener('popstate',r);addEventListener('hashchange',r)})()",
    null
)
