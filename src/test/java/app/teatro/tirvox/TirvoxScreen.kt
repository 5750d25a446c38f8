/*
 * Wraps a fully set-up MainActivity so tests read and drive the screen the way a user would. Time
 * advances only through advance, which idles the main looper in 10 ms slices. texts, click and
 * shows walk the Compose semantics tree of the window's first ViewRootForTest, while webView walks
 * the view hierarchy. The init pauses the Choreographer before building the activity, so callers
 * must move the clock before reading anything drawn in a frame.
 */
package app.teatro.tirvox

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

// Drives the real MainActivity under Robolectric: the test clock, the Compose texts and the WebView.
class TirvoxScreen {
    /**
     * Exposed so tests can drive lifecycle steps such as destroy or configuration changes;
     * activity always reads the controller's current instance.
     */
    val controller: ActivityController<MainActivity>

    init {
        // Frames come only as the clock moves, so the endless progress indicator cannot spin idle().
        ShadowChoreographer.setPaused(true)
        // setup takes the activity through create, start, resume and visible before any test step.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    val activity: MainActivity get() = controller.get()

    // Moves the test clock in frame-sized steps, so Compose recomposes and draws on the way.
    fun advance(millis: Long = 50) {
        // millis is cut into 10 ms slices, so 50 gives 5 and 1100 gives 110. A remainder under 10
        // ms is dropped, and 0 or less moves nothing.
        repeat((millis / 10).toInt()) { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS) }
    }

    /**
     * Collects the text of every unmerged semantics node, so a label inside a button counts on its
     * own.
     */
    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }
    }

    fun click(text: String) {
        // Finds the first node carrying the text, then climbs its parents to the nearest one with
        // a click action. It throws if either is absent.
        nodes().first { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == text } }
            .let { generateSequence(it) { node -> node.parent } }
            .first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // One clock step, so the click's effects are drawn before the caller checks.
        advance()
    }

    /**
     * Depth-first over the window's views. It is null while no WebView is attached, as during the
     * splash.
     */
    fun webView(): WebView? = views().filterIsInstance<WebView>().firstOrNull()

    // Lets the splash end and returns the portal's WebView.
    fun openPortal(): WebView {
        // 1100 ms passes the one-second splash with a frame to spare.
        advance(1_100)
        return webView()!!
    }

    fun shows(id: Int) = activity.getString(id) in texts()

    private fun nodes(): List<SemanticsNode> {
        val root = views().filterIsInstance<ViewRootForTest>().first()
        // Walks the tree level by level from the unmerged root, stopping at the first level with
        // no children.
        return generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { level ->
            level.flatMap { it.children }.takeIf { it.isNotEmpty() }
        }.flatten().toList()
    }

    private fun views(view: View = activity.window.decorView): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } }
            ?: emptySequence())
}
