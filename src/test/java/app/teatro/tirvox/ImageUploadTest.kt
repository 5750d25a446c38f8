/*
 * Checks the file-chooser path from page input to picker and back. onShowFileChooser must accept
 * the request and start a chooser for result, and the picked result must reach the page's
 * callback. A fake callback records every value, so each step can assert how often and with what
 * it was answered. The steps share one activity and run in order, because opening a new chooser,
 * returning a result or leaving the screen each settles whichever callback is waiting.
 */
package app.teatro.tirvox

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageUploadTest {
    private class PageInput : ValueCallback<Array<Uri>> {
        /**
         * Records each answer in order, with a null array kept as a null entry. This lets a test
         * tell "no answer" from "answered null".
         */
        val answers = mutableListOf<List<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) { answers += value?.toList() }
    }

    /**
     * Only the mode varies. The accepted types here are a plain image wildcard, so the narrower
     * MIME list asserted below must come from the activity, not from these params.
     */
    private class Params(private val chooserMode: Int) : FileChooserParams() {
        override fun getMode() = chooserMode
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    @Test
    fun picksReachThePageAsContentUrisOrNull() {
        val screen = TirvoxScreen()
        val webView = screen.openPortal()
        val activity = shadowOf(screen.activity)
        // Opens a chooser for a page input and returns the chooser's intent.
        fun choose(input: PageInput, mode: Int = FileChooserParams.MODE_OPEN): Intent {
            assertTrue(webView.webChromeClient!!.onShowFileChooser(webView, input, Params(mode)))
            // Takes the intent of the last startActivityForResult call, which is the chooser
            // wrapping the picker.
            return activity.nextStartedActivityForResult.intent
        }
        // Unwraps the picker intent that the chooser carries under EXTRA_INTENT.
        fun Intent.picker() = getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Feeds a result back to the activity as if the activity started for that chooser had
        // returned.
        fun pick(chooser: Intent, resultCode: Int, result: Intent?) = activity.receiveResult(chooser, resultCode, result)
        val a = Uri.parse("content://media/images/1")
        val b = Uri.parse("content://media/images/2")

        val single = PageInput()
        val chooser = choose(single)
        assertEquals("Seleccionar captura", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.picker().action)
        // Single mode must ask for exactly these three image types, and EXTRA_ALLOW_MULTIPLE must
        // be false.
        assertArrayEquals(arrayOf("image/jpeg", "image/png", "image/webp"), chooser.picker().getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertFalse(chooser.picker().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))

        // A second chooser answers the waiting one with null first.
        val multiple = PageInput()
        val secondChooser = choose(multiple, FileChooserParams.MODE_OPEN_MULTIPLE)
        // Opening the second chooser gave the first input exactly one null answer.
        assertEquals(listOf(null), single.answers)
        assertTrue(secondChooser.picker().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // The clip holds a, b and a file: URI, and a is also set below as the result's data.
        val clip = ClipData.newRawUri("", a).apply {
            addItem(ClipData.Item(b))
            addItem(ClipData.Item(Uri.parse("file:///sdcard/3.png")))
        }
        pick(secondChooser, Activity.RESULT_OK, Intent().setData(a).apply { clipData = clip })
        // Only a and b reach the page, in one answer. The file: item is dropped, and a, present as
        // both data and clip item, is not repeated.
        assertEquals(listOf(listOf(a, b)), multiple.answers)

        // A cancel, or a pick with no content: URI, answers null.
        val canceled = PageInput()
        pick(choose(canceled), Activity.RESULT_CANCELED, null)
        val noContent = PageInput()
        // A pick whose only URI is file: leaves nothing usable, and the page gets null rather than
        // an empty array.
        pick(choose(noContent), Activity.RESULT_OK, Intent().setData(Uri.parse("file:///sdcard/1.png")))
        assertEquals(listOf(null, null), canceled.answers + noContent.answers)

        // Leaving the screen answers a waiting chooser with null and destroys the WebView.
        val waiting = PageInput()
        choose(waiting)
        // Pausing, stopping and destroying the activity must settle the waiting callback and
        // destroy the WebView.
        screen.controller.pause().stop().destroy()
        assertEquals(listOf(null), waiting.answers)
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }
}
