package app.teatro.tirvox

import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @Test
    fun splashGivesWayToThePortalAfterOneSecondAndStaysGoneAfterRotation() {
        val screen = TirvoxScreen()
        screen.advance(900)
        assertTrue(screen.texts().containsAll(listOf("Tirvox", "Cargando…")))
        assertNull(screen.webView())

        screen.advance(200)
        assertEquals("https://portal.example/cliente", shadowOf(screen.webView()).lastLoadedUrl)
        assertTrue("Tirvox" !in screen.texts())

        // Rotation recreates the activity: the splash stays gone and the new screen loads at once.
        screen.controller.configurationChange(
            Configuration(screen.activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        ).visible()
        screen.advance()
        assertTrue("Tirvox" !in screen.texts())
        assertEquals("https://portal.example/cliente", shadowOf(screen.webView()).lastLoadedUrl)
    }
}
