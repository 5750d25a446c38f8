/*
 * Checks back-press handling. While the page has earlier history, back steps the WebView back and
 * keeps the activity open. Once the start page has finished loading, back finishes the activity
 * instead.
 */
package app.teatro.tirvox

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackTest {
    @Test
    fun backGoesThroughThePageHistoryThenFinishes() {
        val screen = TirvoxScreen()
        val webView = screen.openPortal()
        // The two pushed entries give the WebView a back history for the first press to step
        // through.
        shadowOf(webView).pushEntryToHistory("https://portal.example/cliente")
        shadowOf(webView).pushEntryToHistory("https://portal.example/cliente/pedidos")
        // Back is pressed only after a finished page and a clock step, the same order the activity
        // sees during real loads.
        webView.webViewClient.onPageFinished(webView, "https://portal.example/cliente/pedidos")
        screen.advance()

        screen.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(screen.activity.isFinishing)

        // After the start page finishes, a back press must finish the activity rather than call
        // goBack again, so the count stays at 1.
        webView.webViewClient.onPageFinished(webView, "https://portal.example/cliente")
        screen.advance()
        screen.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(screen.activity.isFinishing)
    }
}
