/*
 * Checks how load errors reported through the WebView client are shown. Only a main-frame error
 * replaces the loading overlay with the error's description and a retry button. Fake request and
 * error objects drive onReceivedError directly, and the screen is read after a clock step. Retry
 * must reload the existing WebView, not build a new one.
 */
package app.teatro.tirvox

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoadErrorTest {
    /**
     * Only isForMainFrame varies between calls; the address, method and other fields stay fixed.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://portal.example/cliente")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun mainFrameErrorShowsRetryWhichReloadsTheSameWebView() {
        val screen = TirvoxScreen()
        val webView = screen.openPortal()

        // A subresource error must leave the loading overlay up and show no retry.
        webView.webViewClient.onReceivedError(webView, request(mainFrame = false), error)
        screen.advance()
        assertTrue(screen.shows(R.string.loading_web_label))
        assertFalse(screen.shows(R.string.retry_label))

        webView.webViewClient.onReceivedError(webView, request(mainFrame = true), error)
        screen.advance()
        assertFalse(screen.shows(R.string.loading_web_label))
        // The error's description text is shown next to the retry label.
        assertTrue("net::ERR_NAME_NOT_RESOLVED" in screen.texts() && screen.shows(R.string.retry_label))

        // Clicking retry must hide the error, bring the loading overlay back and call reload
        // exactly once.
        screen.click(screen.activity.getString(R.string.retry_label))
        assertFalse("net::ERR_NAME_NOT_RESOLVED" in screen.texts() || screen.shows(R.string.retry_label))
        assertTrue(screen.shows(R.string.loading_web_label))
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // Same instance, so retry keeps the WebView and its state instead of creating another.
        assertSame(webView, screen.webView())
    }
}
