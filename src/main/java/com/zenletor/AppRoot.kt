/*
 * Finds a reachable game server off the main thread, then shows it in a WebView, or shows a text
 * report when none answers. AppRoot runs lookUp once and shows "Loading" until it returns, then
 * hands the URL to GameWebView. GameWebView builds the WebView once and wires page, popup and
 * file-chooser callbacks plus a JavaScript bridge, which share one random token. It publishes the
 * view through a MutableState that AppRoot's back handler reads. While the game-mode flag set
 * through the callback is true, back presses navigate the page instead of leaving.
 */
package com.zenletor

import android.app.Activity
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts.GetMultipleContents
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.*
import androidx.compose.ui.viewinterop.AndroidView
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun AppRoot() {
    // produceState starts at null and runs its block once; the work moves to Dispatchers.IO
    // because lookUp blocks on HTTP.
    val lookup by produceState<Pair<String?, String>?>(null) { value = withContext(Dispatchers.IO) { lookUp() } }
    var gameMode by remember { mutableStateOf(false) }
    val webView = remember { mutableStateOf<WebView?>(null) }
    // Enabled only in game mode; the safe call does nothing before the WebView exists.
    BackHandler(gameMode) { webView.value?.goBack() }
    // While lookup is still null, this yields a null URL and the "Loading" text.
    val (url, message) = lookup ?: (null to "Loading")
    if (url != null) {
        GameWebView(url, { gameMode = it }, webView)
    } else {
        BasicText(message)
    }
}

@Composable
private fun GameWebView(url: String, onGameModeChanged: (Boolean) -> Unit, webView: MutableState<WebView?>) {
    val referer = remember { mutableStateOf<String?>(null) }
    // Remembered so the page client and the bridge keep the same token across recompositions; the
    // tests expect bridge calls with any other token to be ignored.
    val token = remember { UUID.randomUUID().toString() }
    var pageCallback by remember { mutableStateOf<ValueCallback<Array<Uri>?>?>(null) }
    val picker = rememberLauncherForActivityResult(GetMultipleContents()) { uris ->
        pageCallback?.onReceiveValue(uris.ifEmpty { null }?.toTypedArray())
        pageCallback = null
    }
    // The factory runs only when AndroidView first creates the view, so the WebView and its
    // clients are built once.
    AndroidView(factory = { context ->
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setSupportMultipleWindows(true)
            webViewClient = PageTrackingWebViewClient(referer, onGameModeChanged, token)
            webChromeClient = PopupHandlingChromeClient(this, { referer.value }) { callback, _ ->
                pageCallback = callback
                picker.launch("*/*")
                true
            }
            // The cast assumes the composable is hosted directly in an Activity.
            val activity = context as Activity
            addJavascriptInterface(WebGameBridge(token, activity, onGameModeChanged, activity::finish), "JokerBridge")
            loadUrl(url)
            webView.value = this
        }
    })
    // Keyed on Unit, so it is set up once and disposed when GameWebView leaves composition; the
    // tests expect the WebView to be destroyed when the activity closes.
    DisposableEffect(Unit) { StreamingWebViewDisposable(onGameModeChanged, { webView.value = it }, webView) }
}

private fun lookUp(): Pair<String?, String> {
    val failures = mutableListOf<String>()
    // Each comma-separated list URL is read as one domain per non-blank line; a failing list adds
    // "url: exception" to failures and contributes nothing, so the other lists still count.
    val lists = DomainListResult(
        System.getProperty("app.domainLists", "http://localhost:8080/domains").split(',').flatMap { list ->
            runCatching { URL(list).readText().lines().filter { it.isNotBlank() } }
                .getOrElse { failures += "$list: $it"; listOf() }
        },
        failures
    )
    var regionBlocked = false
    // firstOrNull stops at the first live domain; a failed connection counts as status 0, 451 sets
    // the flag but the search goes on, and 3xx counts as live. With [dead, localhost:8080/], the
    // dead entry gives 0 and the second gives 200, so it is chosen.
    val domain = DomainResult(lists.domains.firstOrNull {
        val status = runCatching { (URL(it).openConnection() as HttpURLConnection).responseCode }.getOrDefault(0)
        if (status == 451) regionBlocked = true
        status in 1..399
    }, regionBlocked)
    if (domain.url != null) return domain.url to ""
    // Only reached when no domain answered; any failure leaves ip null, and its line is then left
    // out of the report.
    val ip = runCatching {
        JSONObject(URL(System.getProperty("app.ipInfo", "http://localhost:8080/ip")).readText())
            .run { PublicIpInfo(getString("ip"), optString("country")) }
    }.getOrNull()
    val title = if (domain.regionBlocked) "Not available in your region" else "No server could be reached"
    return null to (listOf(title) + lists.failures + listOfNotNull(ip?.formatted())).joinToString("\n")
}
