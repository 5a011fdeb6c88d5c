/*
 * Turns an upload failure into session state. It clears the uploading flag and waits 200 ms. If
 * the status is then CANCEL, it only empties the error fields; otherwise it records a step, a
 * message and an error type, then sets FAIL on the main thread. The exception's cause is
 * classified when present, else the exception itself. Socket, missing-file and unmatched errors
 * check the active network's internet capability to choose between the disconnected and
 * upload-failed labels. A video-convert flag overrides both the message and the type, and an error
 * type already stored is kept.
 */
package app.imageupload

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Error handling for upload failure paths.
 * Classifies the failure, records it on the session and clears the session state.
 */
internal class UploadErrorHandler(
    private val session: ImageSelectViewModel,
    private val uploadedCount: Int,
    private val error: Exception,
    private val phase: String,
    private val isVideoConvert: Boolean?
) {
    suspend operator fun invoke() {
        // The flag is cleared before the cancel check, so it ends up false on both the cancel and
        // the failure paths.
        session._isUploading.value = false
        delay(200L)
        // キャンセル時はエラーとして扱わない
        if (session.status.value == UploadStatus.CANCEL) {
            session.lastError.value = ""
            session.uploadErrorType = ""
            return
        }
        // Set only for real failures, e.g. uploadedCount 0 gives step 1.
        session.currentStep.value = uploadedCount + 1
        var errMsg = ""
        // The cause is matched first. For example, an IOException wrapping a
        // SocketTimeoutException is labelled UPLOAD_TIME_OUT_ERROR.
        val errorTypeLabel: String = when (val e = error.cause ?: error) {
            is SocketTimeoutException -> {
                errMsg = e.message ?: ""
                "UPLOAD_TIME_OUT_ERROR"
            }
            is SocketException -> {
                val connectivityManager = session.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                val networkCapabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
                // A missing ConnectivityManager, no active network or no INTERNET capability all
                // count as disconnected.
                val label = if (networkCapabilities == null || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    "NETWORK_DISCONNECTED_ERROR"
                } else {
                    "MEDIA_UPLOAD_FAILED"
                }
                errMsg = e.message ?: ""
                label
            }
            // オフライン時は通信断、オンライン時はアップロード失敗として扱う
            is FileNotFoundException -> {
                val connectivityManager = session.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                val networkCapabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
                val label = if (networkCapabilities == null || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    "NETWORK_DISCONNECTED_ERROR"
                } else {
                    "MEDIA_UPLOAD_FAILED"
                }
                errMsg = e.message ?: ""
                label
            }
            is UnknownHostException,
            is IOException -> {
                // This branch catches UnknownHostException and any IOException not matched above.
                // Both always count as disconnected, without checking the network.
                errMsg = e.message ?: ""
                "NETWORK_DISCONNECTED_ERROR"
            }
            else -> {
                // A non-IO failure still checks connectivity, so one thrown while offline is
                // reported as disconnected.
                val connectivityManager = session.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                val networkCapabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
                val label = if (networkCapabilities == null || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    "NETWORK_DISCONNECTED_ERROR"
                } else {
                    "MEDIA_UPLOAD_FAILED"
                }
                errMsg = e.message ?: ""
                label
            }
        }
        session.lastError.value = "$phase$errMsg}"
        var uploadErrorType = errorTypeLabel
        if (isVideoConvert == true) {
            session.lastError.value = "(VIDEO_CONVERT_FAIL)$phase}"
            uploadErrorType = "VIDEO_CONVERT_FAILED"
        }
        // 最初に記録されたエラー種別を優先する
        if (session.uploadErrorType.isEmpty()) {
            session.uploadErrorType = uploadErrorType
        }
        // FAIL is always set on the main thread, and only for non-cancel failures.
        withContext(Dispatchers.Main) {
            markBatchFailed(session)
        }
    }
}

/** Ends a failed batch: the status becomes FAIL (main thread). */
internal fun markBatchFailed(session: ImageSelectViewModel) {
    session.status.value = UploadStatus.FAIL
}
