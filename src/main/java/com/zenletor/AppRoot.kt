package com.zenletor

import android.webkit.WebView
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
    val lookup by produceState<Pair<String?, String>?>(null) { value = withContext(Dispatchers.IO) { lookUp() } }
    val (url, message) = lookup ?: (null to "Loading")
    if (url != null) {
        GameWebView(url)
    } else {
        BasicText(message)
    }
}

@Composable
private fun GameWebView(url: String) {
    val referer = remember { mutableStateOf<String?>(null) }
    val token = remember { UUID.randomUUID().toString() }
    val webView = remember { mutableStateOf<WebView?>(null) }
    AndroidView(factory = { context ->
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = PageTrackingWebViewClient(referer, {}, token)
            loadUrl(url)
            webView.value = this
        }
    })
    DisposableEffect(Unit) { StreamingWebViewDisposable({}, {}, webView) }
}

private fun lookUp(): Pair<String?, String> {
    val failures = mutableListOf<String>()
    val lists = DomainListResult(
        System.getProperty("app.domainLists", "http://localhost:8080/domains").split(',').flatMap { list ->
            runCatching { URL(list).readText().lines().filter { it.isNotBlank() } }
                .getOrElse { failures += "$list: $it"; listOf() }
        },
        failures
    )
    var regionBlocked = false
    val domain = DomainResult(lists.domains.firstOrNull {
        val status = runCatching { (URL(it).openConnection() as HttpURLConnection).responseCode }.getOrDefault(0)
        if (status == 451) regionBlocked = true
        status in 1..399
    }, regionBlocked)
    if (domain.url != null) return domain.url to ""
    val ip = runCatching {
        JSONObject(URL(System.getProperty("app.ipInfo", "http://localhost:8080/ip")).readText())
            .run { PublicIpInfo(getString("ip"), optString("country")) }
    }.getOrNull()
    val title = if (domain.regionBlocked) "Not available in your region" else "No server could be reached"
    return null to (listOf(title) + lists.failures + listOfNotNull(ip?.formatted())).joinToString("\n")
}
