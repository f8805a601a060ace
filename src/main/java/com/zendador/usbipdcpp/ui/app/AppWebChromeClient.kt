/*
 * Connects the WebView's file inputs and camera requests to Android activity launchers and shared
 * Compose state. The pending file callback is kept in fileCallbackState, so a new chooser first
 * answers any leftover one with null. Image capture asks for camera permission through withCamera,
 * saves the photo URI in photoUriState, then launches takePhoto.
 */
package com.zendador.usbipdcpp.ui.app

import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity

import java.io.File

class AppWebChromeClient(
    private val fileCallbackState: MutableState<ValueCallback<Array<Uri>>?>,
    private val activity: FragmentActivity,
    private val takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val photoUriState: MutableState<Uri?>,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val afterCameraPermissionState: MutableState<((Boolean) -> Unit)?>,
    private val filePicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : WebChromeClient() {

    // <input type="file"> → Android file/camera picker.
    override fun onShowFileChooser(
        view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams,
    ): Boolean {
        // Answers an earlier, still-pending chooser with null before the new callback replaces it.
        fileCallbackState.value?.onReceiveValue(null)
        fileCallbackState.value = callback
        // Capture requests for images (or any type) take a photo directly once the
        // camera permission is granted.
        if (params.isCaptureEnabled &&
            params.acceptTypes.any { it.isEmpty() || it.startsWith("image") }
        ) {
            // An empty accept type counts as any type, so a capture request with no accept list
            // also opens the camera.
            activity.withCamera(cameraPermission, afterCameraPermissionState) { ok ->
                if (!ok) {
                    fileCallbackState.value?.onReceiveValue(null)
                    fileCallbackState.value = null
                    return@withCamera
                }
                runCatching {
                    val dir = File(activity.cacheDir, "camera").apply { mkdirs() }
                    // Deletes earlier photos so the cache folder holds only the newest capture.
                    dir.listFiles()?.forEach { it.delete() }
                    val photo = File(dir, "photo-${System.currentTimeMillis()}.jpg")
                    // The authority is the package name plus ".files". The URI is stored in
                    // photoUriState, not in a local, so it stays available after takePhoto is
                    // launched.
                    photoUriState.value = FileProvider.getUriForFile(
                        activity, "${activity.packageName}.files", photo,
                    )
                    takePhoto.launch(photoUriState.value!!)
                }.onFailure {
                    // Any failure in creating the folder, the URI or the launch resolves the
                    // page's request with null instead of leaving it waiting.
                    fileCallbackState.value?.onReceiveValue(null)
                    fileCallbackState.value = null
                }
            }
            // The callback is answered later, by the camera flow.
            return true
        }
        val launched = runCatching { filePicker.launch(params.createIntent()) }
        if (launched.isFailure) {
            // Returning false here means the callback must be cleared and answered right away.
            fileCallbackState.value = null
            callback.onReceiveValue(null)
            return false
        }
        return true
    }

    // getUserMedia camera access from the app's own site: grant it once the camera
    // permission is held, deny everything else.
    override fun onPermissionRequest(request: PermissionRequest) {
        val host = request.origin?.host
        // Needs an exact host match, so subdomains and other sites are denied.
        if (host == APP_HOST &&
            PermissionRequest.RESOURCE_VIDEO_CAPTURE in request.resources
        ) {
            activity.runOnUiThread {
                activity.withCamera(cameraPermission, afterCameraPermissionState) { ok ->
                    if (ok) request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    else request.deny()
                }
            }
            return
        }
        request.deny()
    }
}
