/*
 * Checks the portal's first load. The start address is loaded, the WebView settings match the
 * app's choices, and the loading overlay follows the page start and finish events after each clock
 * step.
 */
package app.teatro.tirvox

import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PortalLoadTest {
    @Test
    fun portalLoadsWithTheAppSettingsUnderTheLoadingOverlay() {
        val screen = TirvoxScreen()
        val webView = screen.openPortal()
        assertEquals("https://portal.example/cliente", shadowOf(webView).lastLoadedUrl)
        // Content access stays on while file access is off. Pages cannot open windows on their
        // own, and mixed content uses compatibility mode.
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && allowContentAccess)
            assertFalse(allowFileAccess || javaScriptCanOpenWindowsAutomatically || supportMultipleWindows())
            assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, mixedContentMode)
        }
        assertTrue(screen.shows(R.string.loading_web_label))

        // The overlay goes only after a finished page and a clock step, and any new page start
        // brings it back.
        webView.webViewClient.onPageFinished(webView, "https://portal.example/cliente")
        screen.advance()
        assertFalse(screen.shows(R.string.loading_web_label))

        webView.webViewClient.onPageStarted(webView, "https://portal.example/cliente/pedidos", null)
        screen.advance()
        assertTrue(screen.shows(R.string.loading_web_label))
    }
}
