/*
 * Shows a one-second splash screen, then a full-screen WebView that loads StartUrl and covers it
 * with a loading overlay or an error overlay with a retry button. Back presses walk back through
 * the web history and finish the activity once there is none. Page requests for the camera and for
 * file pickers go through two activity-result launchers. The pending PermissionRequest or file
 * callback is parked in Compose state between the launch and the result, and is cleared when the
 * result arrives. When the screen leaves composition, a pending file callback is answered with
 * null and the WebView is destroyed.
 */
package app.teatro.tirvox

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat

import app.teatro.tirvox.ui.theme.TirvoxTheme

import kotlinx.coroutines.delay

private const val WebViewLogTag = "TirvoxWebView"

private const val StartUrlLocal = "http://localhost/tirvox/cliente"

private const val StartUrlMovil = "http://192.168.18.26/tirvox/cliente"

private const val StartUrlReal = "https://portal.example/cliente"

/**
 * Chooses the page loaded at startup; AllowedCameraHost is derived from it, so changing this also
 * changes which host may use the camera.
 */
private const val StartUrl = StartUrlReal

// Only pages served from the start URL's host may use the camera.
private val AllowedCameraHost = Uri.parse(StartUrl).host.orEmpty()

private const val SplashDurationMillis = 1_000L

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TirvoxTheme {
                TirvoxApp()
            }
        }
    }
}

@Composable
private fun TirvoxApp() {
    // rememberSaveable keeps the flag across activity recreation, so a rotation after the splash
    // ends goes straight back to the WebView. If recreation happens while the splash is still
    // showing, the restored true value and the restarted effect show the full second again.
    var showSplash by rememberSaveable { mutableStateOf(true) }

    LaunchedEffect(Unit) {
        delay(SplashDurationMillis)
        showSplash = false
    }

    if (showSplash) {
        SplashScreen()
    } else {
        TirvoxWebViewScreen()
    }
}

@Composable
private fun SplashScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(WindowInsets.systemBars.asPaddingValues()),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Box(
                modifier = Modifier
                    .size(108.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = R.mipmap.ic_launcher_foreground),
                    contentDescription = stringResource(R.string.app_logo_description),
                    modifier = Modifier.size(72.dp)
                )
            }
            Text(
                text = stringResource(R.string.app_name),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = stringResource(R.string.loading_label),
                style = MaterialTheme.typography.bodyLarge
            )
            CircularProgressIndicator()
        }
    }
}

@Composable
private fun TirvoxWebViewScreen() {
    // Plain remember state: it is lost on recreation, and the factory then builds a new WebView
    // that reloads StartUrl.
    var isPageLoading by remember { mutableStateOf(true) }
    var canGoBack by remember { mutableStateOf(false) }
    var webView by remember { mutableStateOf<WebView?>(null) }
    var loadErrorMessage by remember { mutableStateOf<String?>(null) }
    // Hold the request or callback that is waiting for a launcher result; each is cleared before
    // it is answered, so a late or repeated result cannot answer it twice.
    val pendingCameraRequest = remember { mutableStateOf<PermissionRequest?>(null) }
    val pendingFilePathCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // Null when the host is not a ComponentActivity; then every page permission request is denied,
    // and back at the start of history does nothing.
    val activity = LocalActivity.current as? ComponentActivity
    val fileChooserLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = pendingFilePathCallback.value
        pendingFilePathCallback.value = null

        // Any result code other than RESULT_OK, including a cancel, hands null to the page, which
        // it treats as no file chosen.
        val selectedUris = when (result.resultCode) {
            Activity.RESULT_OK -> extractSelectedImageUris(result.data)
            else -> {
                Log.d(WebViewLogTag, "Image selection canceled.")
                null
            }
        }

        // Warns when the picker reported success but extractSelectedImageUris filtered every URI
        // out, for example when only non-content URIs came back.
        if (result.resultCode == Activity.RESULT_OK && selectedUris.isNullOrEmpty()) {
            Log.w(WebViewLogTag, "Image picker returned no readable content URI.")
        }

        callback?.onReceiveValue(selectedUris)
    }
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        val request = pendingCameraRequest.value
        pendingCameraRequest.value = null

        // Grants only when the user allowed the permission and a request is still pending;
        // otherwise a pending request is denied.
        if (granted && request != null) {
            grantCameraRequest(request)
            return@rememberLauncherForActivityResult
        }

        request?.deny()
        Log.w(WebViewLogTag, "Camera permission denied for WebView request.")
    }

    // Always enabled, so the system back press never reaches the activity directly; canGoBack is
    // kept current by the WebView client callbacks and by update.
    BackHandler(enabled = true) {
        if (canGoBack) {
            webView?.goBack()
            return@BackHandler
        }

        activity?.finish()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(WindowInsets.systemBars.asPaddingValues()),
        contentAlignment = Alignment.TopStart
    ) {
        // The factory runs once, when the AndroidView first enters composition. Storing the
        // instance in webView lets the back handler, the retry button and the dispose step reach
        // it.
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    webView = this
                    configureTirvoxWebSettings(settings)
                    // Lets whatever lies behind the view show through until the page paints,
                    // instead of WebView's default white.
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    webChromeClient = object : WebChromeClient() {
                        override fun onPermissionRequest(request: PermissionRequest) {
                            if (activity == null) {
                                request.deny()
                                return
                            }
                            // The lambda runs only when a camera request from the allowed host
                            // still lacks the runtime permission. The request is stored before the
                            // launch so the result callback can grant or deny it.
                            handlePermissionRequest(activity, request) {
                                pendingCameraRequest.value = request
                                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                            }
                        }

                        override fun onShowFileChooser(
                            view: WebView?,
                            filePathCallback: ValueCallback<Array<Uri>>?,
                            fileChooserParams: FileChooserParams?
                        ): Boolean {
                            // If an earlier chooser is still waiting, it is answered with null
                            // before being replaced, so no accepted callback is left without a
                            // value.
                            pendingFilePathCallback.value?.onReceiveValue(null)
                            pendingFilePathCallback.value = filePathCallback
                            // Missing params count as single selection; only MODE_OPEN_MULTIPLE
                            // turns on multi-select in the picker.
                            val allowMultiple = fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                            fileChooserLauncher.launch(createImageChooserIntent(allowMultiple))
                            // Returning true tells WebView that the app owns the chooser and will
                            // call filePathCallback itself.
                            return true
                        }
                    }
                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            super.onPageStarted(view, url, favicon)
                            // Each new page load shows the overlay again and clears any earlier
                            // error, so a retry that succeeds removes the error screen.
                            isPageLoading = true
                            loadErrorMessage = null
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            isPageLoading = false
                            canGoBack = view?.canGoBack() == true
                        }

                        // Also refreshed on each history change, since script history changes and
                        // anchors change the history without a finished page load.
                        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                            super.doUpdateVisitedHistory(view, url, isReload)
                            canGoBack = view?.canGoBack() == true
                        }

                        override fun onReceivedError(
                            view: WebView?,
                            request: WebResourceRequest?,
                            error: WebResourceError?
                        ) {
                            super.onReceivedError(view, request, error)
                            // Only main-frame failures replace the page. Failed subresources such
                            // as images or scripts are ignored. An error without a description
                            // still shows the overlay, because orEmpty yields an empty string
                            // rather than null.
                            if (request?.isForMainFrame == true) {
                                isPageLoading = false
                                loadErrorMessage = error?.description?.toString().orEmpty()
                            }
                        }
                    }
                    // Loads only on first creation; later recompositions go through update and do
                    // not reload.
                    loadUrl(StartUrl)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                webView = view
                canGoBack = view.canGoBack()
            }
        )

        // Drawn after the AndroidView, so it sits above the page at 92% opacity until
        // onPageFinished or a main-frame error clears it.
        if (isPageLoading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background.copy(alpha = 0.92f)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    CircularProgressIndicator()
                    Text(
                        text = stringResource(R.string.loading_web_label),
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
        }

        // Drawn last, above the loading overlay, whenever a main-frame error message is set.
        loadErrorMessage?.let { errorMessage ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background.copy(alpha = 0.96f))
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        text = errorMessage,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // Clears the error, shows the loading overlay and reloads the current page;
                    // onPageStarted or onReceivedError then sets the state again.
                    TextButton(onClick = {
                        loadErrorMessage = null
                        isPageLoading = true
                        webView?.reload()
                    }) {
                        Text(text = stringResource(R.string.retry_label))
                    }
                }
            }
        }
    }

    // Runs when the screen leaves composition. The pending camera request is dropped here without
    // a grant or deny.
    DisposableEffect(Unit) {
        onDispose {
            val pendingCallback = pendingFilePathCallback.value
            if (pendingCallback != null) {
                pendingCallback.onReceiveValue(null)
                pendingFilePathCallback.value = null
            }
            pendingCameraRequest.value = null
            webView?.destroy()
            webView = null
        }
    }
}

@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun SplashScreenPreview() {
    TirvoxTheme {
        SplashScreen()
    }
}

/**
 * Builds a system chooser for openable content. The broad image type is narrowed by
 * EXTRA_MIME_TYPES to JPEG, PNG and WebP, and multi-select follows the page's mode.
 */
private fun createImageChooserIntent(allowMultiple: Boolean): Intent {
    val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "image/*"
        putExtra(
            Intent.EXTRA_MIME_TYPES,
            arrayOf("image/jpeg", "image/png", "image/webp")
        )
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    return Intent.createChooser(contentIntent, "Seleccionar captura")
}

/**
 * Gathers content-scheme URIs from both the single data URI and clipData. The linked set drops
 * duplicates and keeps order: data=A with clip [A, B] yields [A, B]. Other schemes are skipped,
 * and an empty result becomes null, which the page reads as no selection.
 */
private fun extractSelectedImageUris(data: Intent?): Array<Uri>? {
    val selectedUris = linkedSetOf<Uri>()
    val primaryUri = data?.data

    if (primaryUri?.scheme == ContentResolver.SCHEME_CONTENT) {
        selectedUris += primaryUri
    }

    val clipData = data?.clipData
    if (clipData != null) {
        for (index in 0 until clipData.itemCount) {
            val clipUri = clipData.getItemAt(index).uri
            if (clipUri?.scheme == ContentResolver.SCHEME_CONTENT) {
                selectedUris += clipUri
            }
        }
    }

    return selectedUris.takeIf { it.isNotEmpty() }?.toTypedArray()
}

/**
 * Enables JavaScript and DOM storage and lets media start without a user gesture. Blocks file URLs
 * but allows content URLs, such as those returned by the image picker.
 */
private fun configureTirvoxWebSettings(settings: WebSettings) {
    with(settings) {
        javaScriptEnabled = true
        domStorageEnabled = true
        loadsImagesAutomatically = true
        blockNetworkImage = false
        mediaPlaybackRequiresUserGesture = false
        useWideViewPort = true
        loadWithOverviewMode = true
        // Fixes text at 100%, so the system font-size setting does not rescale the page.
        textZoom = 100
        cacheMode = WebSettings.LOAD_DEFAULT
        allowFileAccess = false
        allowContentAccess = true
        javaScriptCanOpenWindowsAutomatically = false
        // With multiple windows off, links that target a new window open in this same WebView.
        setSupportMultipleWindows(false)
        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // isAlgorithmicDarkeningAllowed exists only from API 33, hence the version check; it keeps
        // the page from being auto-darkened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            isAlgorithmicDarkeningAllowed = false
        }
    }
}

/**
 * Decides what happens to a page's permission request, in order: deny anything without video
 * capture, deny a foreign host, grant if the app already holds CAMERA, and otherwise hand off to
 * onCameraPermissionNeeded.
 */
private fun handlePermissionRequest(
    activity: ComponentActivity,
    request: PermissionRequest,
    onCameraPermissionNeeded: () -> Unit
) {
    val originHost = request.origin.host.orEmpty()
    val isCameraRequest = request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)

    if (!isCameraRequest) {
        request.deny()
        Log.w(WebViewLogTag, "Denied unsupported WebView permission request: ${request.resources.joinToString()}")
        return
    }

    // Only the host is compared, as an exact string. A subdomain of the start host is denied,
    // while the scheme and port are not checked.
    if (originHost != AllowedCameraHost) {
        request.deny()
        Log.w(WebViewLogTag, "Denied camera request for unexpected host: $originHost")
        return
    }

    val hasCameraPermission =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    if (hasCameraPermission) {
        grantCameraRequest(request)
        return
    }

    onCameraPermissionNeeded()
}

/**
 * Grants only video capture even if the page asked for more; a request for video and audio
 * therefore gets the camera but not the microphone.
 */
private fun grantCameraRequest(request: PermissionRequest) {
    request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
    Log.d(WebViewLogTag, "Granted WebView camera permission for ${request.origin}")
}
