/*
 * Checks how a page's permission requests are answered. Only video capture from the start host is
 * considered, and the outcome then depends on Android's CAMERA runtime permission. Fake
 * PermissionRequest objects record the activity's answer. The system dialog is simulated by
 * sending a permissions result straight to the activity. The cases must run in order, because the
 * last one relies on CAMERA being granted at application level.
 */
package app.teatro.tirvox

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    // A page's request: answer is "denied", the granted resources, or null while unanswered.
    private class PageRequest(private val origin: String, private vararg val asked: String) : PermissionRequest() {
        /**
         * Stays null until grant or deny is called, so a null right after ask means the request is
         * held for the system dialog.
         */
        var answer: Any? = null
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(*asked)
        override fun grant(resources: Array<String>) { answer = resources.toList() }
        override fun deny() { answer = "denied" }
    }

    private val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
    private val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE

    @Test
    fun onlyTheStartHostGetsTheCameraAndOnlyWithTheUsersConsent() {
        val screen = TirvoxScreen()
        val webView = screen.openPortal()
        fun ask(origin: String, vararg resources: String) =
            PageRequest(origin, *resources).also { webView.webChromeClient!!.onPermissionRequest(it) }
        val activity = shadowOf(screen.activity)

        // Audio alone is refused even from the start host, and video from another host is refused.
        // Both are answered at once.
        assertEquals("denied", ask("https://portal.example", audio).answer)
        assertEquals("denied", ask("https://otro.example", video).answer)

        // Without CAMERA the user is asked, and the answer decides the page's request.
        fun answerDialog(result: Int) {
            // Reads the most recent requestPermissions call the activity made, which must ask for
            // CAMERA alone.
            val asked = activity.lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
            // Returns the dialog's outcome the way the platform delivers requestPermissions
            // results, with names and results arrays of matching length.
            activity.internalCallDispatchActivityResult(
                "@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
                Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
            )
        }
        val allowed = ask("https://portal.example/cliente", video)
        // Null shows the page request is waiting on the dialog rather than answered up front.
        assertNull(allowed.answer)
        answerDialog(PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf(video), allowed.answer)

        // A later request asks the user again, and a refused dialog turns into deny on the page
        // request.
        val refused = ask("https://portal.example/cliente", video)
        answerDialog(PackageManager.PERMISSION_DENIED)
        assertEquals("denied", refused.answer)

        // With CAMERA already granted, no dialog is needed. Of video and audio asked together,
        // only video is granted.
        shadowOf(screen.activity.application).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(listOf(video), ask("https://portal.example/cliente", video, audio).answer)
    }
}
