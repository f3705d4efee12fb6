/*
 * Exposes JavaScript-callable methods to a WebView page. Because JavascriptInterface calls arrive
 * off the main thread, each action is posted to the main thread through one Handler. Only
 * game-mode updates must carry the token given at construction.
 */
package com.zenletor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface

class WebGameBridge(
    private val authToken: String,
    private val activity: Activity,
    private val onGameModeChanged: (Boolean) -> Unit,
    private val onExitRequested: () -> Unit
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun updateGameMode(token: String?, inGame: Boolean) {
        // Calls with a different or null token are ignored without any notice.
        if (token != authToken) {
            return
        }
        mainHandler.post {
            onGameModeChanged(inGame)
        }
    }

    @JavascriptInterface
    fun exitApp() {
        mainHandler.post {
            onExitRequested()
        }
    }

    @JavascriptInterface
    fun openExternalUrl(url: String?) {
        // Null or whitespace-only URLs are dropped before anything is posted.
        val target = url?.trim().orEmpty()
        if (target.isEmpty()) {
            return
        }
        mainHandler.post {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(target)).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
                activity.startActivity(intent)
            } catch (throwable: Throwable) {
                Log.w("JokerBridge", "Failed to open external url: $target", throwable)
            }
        }
    }
}
