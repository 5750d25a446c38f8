/*
 * Checks the splash timing and its survival across rotation. Before one second, the splash texts
 * are up and no WebView exists. Just after, the portal WebView has loaded the start address. Time
 * moves only through the screen helper, so the 900 and 200 ms steps bracket the one-second mark.
 * After a configuration change, the recreated activity must skip the splash and load at once.
 */
package app.teatro.tirvox

import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        // At 900 ms the clock is still short of the one-second mark.
        screen.advance(900)
        assertTrue(screen.shows(R.string.app_name) && screen.shows(R.string.loading_label))
        assertNull(screen.webView())

        // 200 ms more puts the clock at 1100 ms, past the mark.
        screen.advance(200)
        assertEquals("https://portal.example/cliente", shadowOf(screen.webView()).lastLoadedUrl)
        assertFalse(screen.shows(R.string.app_name))

        // Rotation recreates the activity: the splash stays gone and the new screen loads at once.
        // Robolectric does not attach the new activity's window by itself, hence visible().
        screen.controller.configurationChange(
            Configuration(screen.activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        ).visible()
        // One 50 ms step is far short of the splash time, so a loaded portal here shows the splash
        // was skipped.
        screen.advance()
        assertFalse(screen.shows(R.string.app_name))
        assertEquals("https://portal.example/cliente", shadowOf(screen.webView()).lastLoadedUrl)
    }
}
