/*
 * Supplies the app's composable theme wrapper. Content renders inside an unconfigured
 * MaterialTheme, so every Material component uses the library defaults.
 */
package app.teatro.tirvox.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// The app's theme: Material 3's default colours and typography around the content.
@Composable
fun TirvoxTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
