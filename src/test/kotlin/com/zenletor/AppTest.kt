/*
 * Robolectric tests that start MainActivity against local HTTP servers and check which server is
 * chosen, the report shown when none answers, and how the WebView's clients and bridge behave. The
 * companion starts two servers once. Port 8080 lists a dead address before itself and reports
 * country DE. Port 8081 lists only itself and answers every page with 451. Each test lazily finds
 * the WebView under the decor view and inspects it through its Robolectric shadow.
 */
package com.zenletor

import android.content.Intent
import android.net.Uri
import android.os.Message
import android.view.ViewGroup
import android.webkit.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.descendants
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The report test expects this address to refuse connections.
 */
const val DEAD = "http://127.0.0.1:9/"

@RunWith(RobolectricTestRunner::class)
abstract class AppRun {
    companion object {
        init {
            startStubServer(8080, listOf(DEAD, "http://localhost:8080/"), "DE")
            startStubServer(8081, listOf("http://localhost:8081/"), "XX", "XX")
        }
    }

    init {
        // Runs before each test's activity starts; a subclass init runs after it, so
        // NoDomainTest's property wins.
        System.clearProperty("app.domainLists")
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    val view by lazy {
        val decorView = rule.activity.window.decorView as ViewGroup
        // Waits because lookUp probes servers before the WebView is created.
        rule.waitUntil(9000) { decorView.descendants.any { it is WebView } }
        decorView.descendants.filterIsInstance<WebView>().first()
    }
    val page by lazy { shadowOf(view) }
}

class AppTest : AppRun() {
    @Test
    fun startLoadsFirstLiveDomainAndLeavingDestroysIt() {
        // The 8080 list puts DEAD first, so this checks that the dead entry is skipped.
        assertEquals("http://localhost:8080/", page.lastLoadedUrl)
        rule.activityRule.scenario.close()
        assertTrue(page.wasDestroyCalled())
    }

    @Test
    fun gameModeFollowsPageAndBridge() {
        view.webViewClient.onPageFinished(view, "http://h/game/1")
        // The token is taken from script the page client evaluated on finish, so the test can call
        // the bridge as the page would.
        val token = Regex("JokerBridge.updateGameMode\\('(.+?)'").find(page.lastEvaluatedJavascript)!!.groupValues[1]
        val bridge = page.getJavascriptInterface("JokerBridge") as WebGameBridge
        val back = rule.activity.onBackPressedDispatcher
        // A wrong token must leave game mode on, so back still reaches goBack.
        bridge.updateGameMode("wrong", false)
        page.setCanGoBack(true)
        rule.waitForIdle()
        back.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        bridge.updateGameMode(token, false)
        rule.waitForIdle()
        assertFalse(back.hasEnabledCallbacks())
        // Only the http link should start an activity; the next check proves the blank URL started
        // none.
        bridge.openExternalUrl(" ")
        bridge.openExternalUrl("http://h/link")
        bridge.exitApp()
        rule.waitForIdle()
        assertEquals("${Intent.ACTION_VIEW} http://h/link", shadowOf(rule.activity).nextStartedActivity.run { "$action $data" })
        assertNull(shadowOf(rule.activity).nextStartedActivity)
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun chromeClientReopensPopupsAndPicksFiles() {
        val client = view.webChromeClient!!
        val transport = view.WebViewTransport()
        view.webViewClient.onPageFinished(view, "http://h/")
        // The chrome client is expected to fill this transport with a popup WebView.
        client.onCreateWindow(view, false, true, Message.obtain(view.rootView.handler, 0, transport))
        // The popup's page should be reloaded in the main view with the opener page as Referer.
        transport.webView!!.webViewClient.onPageFinished(null, "http://h/popup")
        assertEquals("http://h/popup {Referer=http://h/}", "${page.lastLoadedUrl} ${page.lastAdditionalHttpHeaders}")
        var picked: Array<Uri>? = null
        client.onShowFileChooser(view, ValueCallback { picked = it }, null)
        val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
        // -1 is RESULT_OK; a single data Uri should reach the page as a one-element array.
        shadowOf(rule.activity).receiveResult(request, -1, Intent().setData(Uri.EMPTY))
        assertArrayEquals(arrayOf(Uri.EMPTY), picked)
    }
}

class NoDomainTest : AppRun() {
    init {
        // Makes the first list fail with ConnectException and leaves only 8081's domain, which
        // answers 451.
        System.setProperty("app.domainLists", "$DEAD,http://localhost:8081/domains")
    }

    @Test
    fun regionBlockedShowsFailuresAndIp() {
        val text = "Not available in your region\n$DEAD: java.net.ConnectException: Connection refused\n127.0.0.1 (DE)"
        rule.waitUntil(9000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }
}

class StartExample : AppRun() {
    @Test
    fun start() {
        println("Loaded: " + page.lastLoadedUrl)
        println(rule.onRoot().printToString())
    }
}
