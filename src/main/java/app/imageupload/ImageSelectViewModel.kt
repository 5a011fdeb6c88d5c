/*
 * Drives a media upload screen: it resizes picked images to WebP, streams picked videos, sends
 * each to its upload URL and reports progress and status to the UI through StateFlows wrapped in
 * StateLiveData and a status LiveData. uploadSelectedFiles starts a batch, and each successful
 * file adds a ResultFileData to uploadResults and decrements the shared remaining count in
 * updateCountdown. Reaching zero sets progress to 100 and status to COMPLETE. Cancellation works
 * by copying _uploadUuid into _currentUuid, which upload loops and handleError check through
 * isCurrentUuid. buildUploadResultJson then turns the collected results into the JSON payload.
 */
package app.imageupload

import analytics.AnalyticsTracker
import co.kr.garrera.android.AppGlobals
import co.kr.garrera.android.R
import co.kr.garrera.android.imageselect.data.ResultFileData
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import location.LocationFix
import app.media.MediaUtils
import app.imageselect.model.PickedMedia
import app.api.UploadApiFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import state.StateLiveData

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Collections
import java.util.UUID

/**
 * Holds the state of one upload batch at a time, guarded by the UPLOADING status check in
 * uploadSelectedFiles.
 */
class ImageSelectViewModel(application: Application) : AndroidViewModel(application) {

    val app: Application = application

    private val _selectedIndex = MutableStateFlow(0)
    private val _isLoading = MutableStateFlow(true)
    private val _folders = MutableStateFlow(ArrayList<Any>())
    private val _mediaList = MutableStateFlow(ArrayList<Any>())
    private val _location = MutableStateFlow(LocationFix(0.0, 0.0, 0, 0L))
    private val _folderName = MutableStateFlow("")

    /**
     * Percent from 0 to 100, written by updateCountdown, updateProgress and the completion paths.
     */
    val _progress = MutableStateFlow(0)
    val progress = StateLiveData(_progress)

    /**
     * Files still to upload in the current batch; getUploadedCount and the progress formula both
     * derive from it and selectedFiles.size.
     */
    val _remainingCount = MutableStateFlow(0)
    val _completedCount = MutableStateFlow(0)
    private val _failedCount = MutableStateFlow(0)

    val _uploadTime = MutableStateFlow(0L)
    val uploadTime = StateLiveData(_uploadTime)

    val _isUploading = MutableStateFlow(false)

    val _lastError = MutableStateFlow("")
    val lastError = StateLiveData(_lastError)

    val _currentStep = MutableStateFlow(1)
    val currentStep = StateLiveData(_currentStep)

    val _uploadUuid = MutableStateFlow("")
    val uploadUuid = StateLiveData(_uploadUuid)

    /**
     * Equals _uploadUuid only after cancelUpload copies it across; isCurrentUuid treats that match
     * as "this batch was cancelled".
     */
    val _currentUuid = MutableStateFlow("")

    private val _checkedItems = MutableStateFlow(ArrayList<Any>())

    val _uploadedItems = MutableStateFlow<List<String>>(ArrayList())
    val uploadedItems = StateLiveData(_uploadedItems)

    val status: MutableLiveData<UploadStatus> by lazy { MutableLiveData<UploadStatus>() }
    private val uploadMessage by lazy { MutableLiveData<String>() }

    /**
     * Longest side in pixels that uploadResizedImage scales images down to.
     */
    var targetImageSize = 640
    var uploadMode = 1
    var uploadIndex = 0
    var uploadTag = ""
    var uploadPath = ""
    var callbackFunction = ""
    var uploadMaxCount = 0
    var videoUploadMaxCount = 0

    /**
     * The batch that uploadSelectedFiles splits into images and videos; its size is the
     * denominator for progress and the expected count in buildUploadResultJson.
     */
    var selectedFiles: List<PickedMedia> = arrayListOf()
    val _fileItems = MutableStateFlow<List<PickedMedia>>(arrayListOf())
    val fileItems = StateLiveData(_fileItems)

    var retryCount = 0
    var convertingUri = ""

    /**
     * Synchronized because uploads on IO threads can add results concurrently.
     */
    val uploadResults: MutableList<ResultFileData> = Collections.synchronizedList(ArrayList())

    var uploadErrorType = ""

    /**
     * Kept so cancelUpload can cancel the running batch and the in-flight video request.
     */
    var uploadJob: Job? = null
    var uploadDeferred: Deferred<Response<*>>? = null

    /**
     * Uploads files one after another on IO and stops at the first failure or as soon as the batch
     * is marked cancelled.
     */
    fun startUpload(uuid: String, files: ArrayList<PickedMedia>, cancelled: Boolean): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            for (file in files) {
                // A match here means cancelUpload ran for this uuid, so the remaining files are
                // skipped.
                if (isCurrentUuid(uuid)) break

                val result = if (file.isVideoType) {
                    uploadVideo(file.contentUri, file.originVideo, file.uploadUrl)
                } else {
                    uploadResizedImage(file.contentUri, file.uploadUrl)
                }
                // On failure handleError receives the count already uploaded, and no result is
                // recorded for this file.
                if (!result.first) {
                    handleError(result.second ?: Exception(), "(UPLOAD_API)", false, getUploadedCount())
                    break
                }
                uploadResults.add(ResultFileData(file.uuid, file.uploadUrl, null, null))
                updateCountdown()
            }
        }
    }

    internal fun updateCountdown() {
        _remainingCount.update { it - 1 }
        // For example, with 4 selected files the remaining count falls from 4 to 3, so progress
        // becomes (4 - 3) * 100 / 4 = 25.
        _progress.value = ((selectedFiles.size - _remainingCount.value) * 100) / selectedFiles.size
        // Status is set on the main thread because LiveData.setValue must run there.
        if (_remainingCount.value <= 0) {
            CoroutineScope(Dispatchers.Main).launch {
                _progress.value = 100
                status.value = UploadStatus.COMPLETE
            }
        }
    }

    /**
     * Returns true with no exception on success; every failure, including a thrown error, becomes
     * false with an exception.
     */
    internal suspend fun uploadResizedImage(imageUri: String, uploadUrl: String?): Pair<Boolean, Exception?> {
        return try {
            // stays uninitialized when the descriptor can't be opened; reading it then throws
            lateinit var image: Bitmap
            getApplication<Application>().contentResolver
                .openFileDescriptor(Uri.parse(imageUri), "r").use { fd ->
                    if (fd != null) {
                        image = MediaUtils.decodeRotated(fd.fileDescriptor)
                    }
                }

            // fit the longer side to targetImageSize, keeping the aspect ratio
            var targetWidth = image.width
            var targetHeight = image.height
            if (targetWidth != 0 && targetHeight != 0) {
                if (targetWidth > targetHeight) {
                    // For example, 4000x3000 with a target of 640 becomes 640x480, while 3000x4000
                    // becomes 480x640.
                    targetHeight = targetHeight * targetImageSize / targetWidth
                    targetWidth = targetImageSize
                } else {
                    targetWidth = targetWidth * targetImageSize / targetHeight
                    targetHeight = targetImageSize
                }
            }

            // Only scales down: an image that is not larger than the target on both sides is
            // uploaded at its decoded size.
            val resized = if (targetWidth != 0 && targetHeight != 0 && image.width > targetWidth && image.height > targetHeight) {
                val matrix = Matrix().apply {
                    postScale(targetWidth.toFloat() / image.width, targetHeight.toFloat() / image.height)
                }
                Bitmap.createBitmap(image, 0, 0, image.width, image.height, matrix, true)
            } else {
                image
            }

            val stream = ByteArrayOutputStream()
            // WEBP_LOSSY exists from API 30, where the plain WEBP constant is deprecated; quality
            // is 90 in both cases.
            val format = if (Build.VERSION.SDK_INT >= 30) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.WEBP
            resized.compress(format, 90, stream)
            val bytes = stream.toByteArray()
            val body = bytes.toRequestBody("image/webp".toMediaType())
            val response = UploadApiFactory.getService().uploadImage(uploadUrl!!, body)
            // A successful response still counts as a failure if status is no longer UPLOADING,
            // for instance after cancelUpload.
            if (response.isSuccessful && status.value == UploadStatus.UPLOADING) {
                true to null
            } else {
                println("ImageSelectViewModel upload = $response")
                false to Exception()
            }
        } catch (e: Throwable) {
            println("ImageSelectViewModel upload error = $e")
            false to Exception(e)
        }
    }

    /**
     * Prefers the original file path when one is given and falls back to the content URI
     * otherwise.
     */
    internal suspend fun uploadVideo(
        videoUri: String,
        videoPath: String,
        uploadUrl: String?
    ): Pair<Boolean, Exception?> {
        return try {
            val videoFile = if (videoPath.length > 0) File(videoPath) else null
            val uri = videoFile?.let { Uri.fromFile(it) } ?: Uri.parse(videoUri)
            val fileSize = if (videoFile != null) {
                videoFile.length()
            } else {
                val descriptor = app.baseContext.contentResolver.openAssetFileDescriptor(uri, "r")
                val length = descriptor?.length
                descriptor?.close()
                length ?: -1L
            }
            // A size of zero or one that can't be read is passed on as -1.
            val uploadSize = if (fileSize > 0) fileSize else -1L

            // The request runs as a separate Deferred stored in uploadDeferred so that
            // cancelUpload can cancel it directly.
            val deferred = viewModelScope.async(Dispatchers.IO) {
                UploadApiFactory.getService().uploadVideo(uploadUrl!!, VideoRequestBody(app, uri, uploadSize))
            }
            uploadDeferred = deferred

            val response = deferred.await()
            if (response.isSuccessful && status.value == UploadStatus.UPLOADING) {
                true to null
            } else {
                false to Exception()
            }
        } catch (e: Throwable) {
            false to Exception(e)
        }
    }

    /**
     * The uuid is marked before anything is cancelled so that loops and handleError already treat
     * the batch as cancelled; status.value must be set on the main thread.
     */
    fun cancelUpload() {
        _currentUuid.value = _uploadUuid.value
        uploadJob?.cancel(null)
        uploadDeferred?.cancel(null)
        uploadErrorType = ""
        _lastError.value = ""
        uploadResults.clear()
        _isUploading.value = false
        status.value = UploadStatus.CANCEL
    }

    fun isCurrentUuid(str: String?): Boolean {
        // An empty string means "the current upload uuid"; null is compared as is and never
        // matches. A match also clears uploadErrorType.
        val uuid = if (str != null && str.length == 0) _uploadUuid.value else str
        return (uuid == _currentUuid.value).also {
            if (it) uploadErrorType = ""
        }
    }

    /**
     * Derived from the remaining count, not from uploadResults, so it counts files finished so far
     * in the batch.
     */
    fun getUploadedCount(): Int = selectedFiles.size - _remainingCount.value

    /**
     * Builds one map per result with image-only fields for non-video items, then adds the items to
     * payload together with the uuids under deleteUuids.
     */
    fun buildUploadResultJson(): String {
        val payload = HashMap<String, Any>()
        val uploadedFiles = mutableListOf<HashMap<String, Any?>>()
        for (file in uploadResults) {
            val item = hashMapOf<String, Any?>()
            item["fileId"] = file.fileID
            item["fileUrl"] = file.servingUrl
            item["dynamicThumbnailUrl"] = file.dynamicThumbnailUrl ?: ""
            item["staticThumbnailUrl"] = file.staticThumbnailUrl ?: ""
            item["type"] = if (file.isVideoType == true) "video" else "image"
            item["duration"] = file.duration
            item["startTime"] = file.startTime
            item["contentUri"] = file.contentUri ?: ""
            // A content uuid that also appears in _uploadedItems, which is sent as deleteUuids, is
            // replaced with a fresh random UUID.
            item["contentUuid"] = if (_uploadedItems.value.contains(file.contentUuid)) {
                UUID.randomUUID().toString()
            } else {
                file.contentUuid ?: ""
            }

            val imageProperty = JsonObject()
            imageProperty.addProperty("width", file.fileResolution.first)
            imageProperty.addProperty("height", file.fileResolution.second)
            item["imageProperty"] = imageProperty

            if (file.isVideoType != true) {
                // The taken timestamp is divided by 1000, while the modified timestamp is passed
                // unchanged.
                item["imageTakenTimestamp"] = file.imageTakenTimestamp / 1000L
                item["imageModifiedTimestamp"] = file.imageModifiedTimestamp
                item["isRecommended"] = file.recommend
            }
            // Images are always listed, videos only with a positive duration, and results whose
            // isVideoType is null are left out.
            if (file.isVideoType == false) {
                uploadedFiles.add(item)
            } else if (file.isVideoType == true && (file.duration ?: 0L) > 0L) {
                uploadedFiles.add(item)
            }

            // The analytics event is logged for every video result, including videos dropped for
            // having no duration; the resolution string puts the pair's second value first.
            if (file.isVideoType == true) {
                val param = Bundle()
                val width = file.originVideoResolution?.second ?: 0
                val height = file.originVideoResolution?.first ?: 0
                param.putString("resolution", "${width},${height}")
                AnalyticsTracker.getInstance()
                AnalyticsTracker.getInstance().client.logEvent(param, null, "reviewWrite_videoResolution_success", false)
            }
        }

        payload["uploadedFiles"] = uploadedFiles
        payload["deleteUuids"] = _uploadedItems.value
        val json = AppGlobals.gson.toJson(payload)

        // When an error type is set and not every selected file made it into the list, only
        // uploadedFiles and the error are returned, without deleteUuids.
        return if (uploadErrorType.length > 0 && uploadedFiles.size != selectedFiles.size) {
            Gson().toJson(
                mapOf(
                    Pair("uploadedFiles", uploadedFiles),
                    Pair("error", uploadErrorType)
                )
            )
        } else {
            json
        }
    }

    /**
     * Reports a failure for the given phase with isVideoConvert set to true.
     */
    fun reportError(phase: String) {
        handleError(Exception(), phase, true, getUploadedCount())
    }

    fun updateProgress(skipped: Boolean?, rawProgress: Int) {
        val calculated = if (skipped == true) {
            // Creeps forward by one point, capped at 98 and at the file-based bound; for example,
            // with 5 items, 2 completed and progress 40, the result is min(4 * 100 / 5, min(41,
            // 98)) = 41.
            minOf(((_fileItems.value.size - _completedCount.value + 1) * 100) / _fileItems.value.size, minOf(_progress.value + 1, 98))
        } else {
            rawProgress
        }
        _progress.value = calculated
    }

    fun uploadSelectedFiles(uuid: String) {
        // A second call while a batch is still UPLOADING does nothing.
        if (status.value != UploadStatus.UPLOADING) {
            uploadResults.clear()
            status.value = UploadStatus.UPLOADING

            try {
                val imageFiles = selectedFiles.filterTo(ArrayList()) { !it.isVideo }
                val videoFiles = selectedFiles.filterTo(ArrayList()) { it.isVideo }
                _remainingCount.value = imageFiles.size + videoFiles.size
                // An empty selection completes at once, since no upload would ever decrement the
                // count.
                if (_remainingCount.value == 0) {
                    CoroutineScope(Dispatchers.Main).launch {
                        _progress.value = 100
                        status.value = UploadStatus.COMPLETE
                    }
                }

                uploadJob = viewModelScope.launch {
                    // Images and videos upload at the same time and share one remaining count.
                    uploadFiles(uuid, imageFiles, videoFiles)
                }
            } catch (e: Exception) {
                handleError(e, "(UPLOAD_API)", false, getUploadedCount())
            }
        }
    }

    /**
     * Does nothing once the current batch has been cancelled; otherwise it hands the error, phase
     * and uploaded count to UploadErrorHandler in a new coroutine.
     */
    fun handleError(
        error: Exception,
        phase: String,
        isVideoConvert: Boolean?,
        uploadedCount: Int
    ) {
        // Calling isCurrentUuid here also clears uploadErrorType when the batch was cancelled.
        if (_uploadUuid.value.length > 0 && isCurrentUuid("")) return

        viewModelScope.launch {
            UploadErrorHandler(this@ImageSelectViewModel, uploadedCount, error, phase, isVideoConvert)()
        }
    }

    /** Uploads the images and the videos of one batch at the same time (tickets, then the files). */
    suspend fun uploadFiles(uuid: String, images: List<PickedMedia>, videos: List<PickedMedia>) = coroutineScope {
        // The lists are copied before being handed over, and coroutineScope makes this call wait
        // for work launched in that scope.
        runUploadsConcurrently(this, this@ImageSelectViewModel, uuid, ArrayList(images), ArrayList(videos))
    }

    /**
     * Sets the API base URL from a string resource before any upload service call can be made.
     */
    init {
        UploadApiFactory.baseUrl = app.getString(R.string.upload_api_base_url)
    }
}
