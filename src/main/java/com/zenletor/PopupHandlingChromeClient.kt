/*
 * Sends WebView file-chooser requests to a caller-supplied opener and turns popup windows into
 * navigations of the host view. Each new window gets a temporary WebView. When its first page
 * finishes, that URL is loaded in the host with a Referer header from refererProvider, and the
 * temporary view is destroyed.
 */
package com.zenletor

import android.net.Uri
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

class PopupHandlingChromeClient(
    private val hostWebView: WebView,
    private val refererProvider: () -> String?,
    private val fileChooserOpener: (ValueCallback<Array<Uri>?>, WebChromeClient.FileChooserParams?) -> Boolean
) : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>?>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // Returning false tells WebView that the request was not taken.
        if (filePathCallback == null) {
            return false
        }
        return fileChooserOpener(filePathCallback, fileChooserParams)
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // A missing message, or an object that is not a transport, declines the popup by returning
        // false.
        val transport = resultMsg?.obj as? WebView.WebViewTransport
            ?: return false
        // The popup is caught in a throwaway view, then its URL is reopened in the host with the referer.
        val tempWebView = WebView(hostWebView.context).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    url?.let {
                        hostWebView.loadUrl(
                            it,
                            mapOf("Referer" to refererProvider())
                        )
                    }
                    view?.destroy()
                }
            }
        }
        transport.setWebView(tempWebView)
        // The temporary view is handed over only once the message is sent back to its target.
        resultMsg.sendToTarget()
        return true
    }
}
