/*
 * Turns a list of picked content Uris into a checked selection plus per-photo metadata, then hands
 * both to the main thread. Each Uri is sorted by MIME type: videos have their duration and size
 * read and are flagged corrupted or high-resolution, while photos get zeros. The selection is
 * checked against the config's count limits and then the video quality rules, in a fixed order
 * that picks a single error. For each accepted photo, a capture time (MediaStore, else EXIF), a
 * modification time and, for the review callback, closeness to the user's location fix go into an
 * UploadItemState keyed by Uri string. uploadSelectionHandler then shows a dialog for an error or
 * passes the result on to handleSelection.
 */
package co.kr.garrera.android

import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.net.toUri
import androidx.exifinterface.media.ExifInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import location.LocationFix
import logging.AppLogger
import app.media.MediaUtils
import selection.SelectionError
import selection.SelectedItem
import selection.SelectionResult
import selection.UploadItemState
import dialog.DialogUtils
import util.queryLong
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Content metadata and streams are read straight in this function, and only the final hand-off
 * switches to Dispatchers.Main, so the caller's dispatcher decides where this I/O runs.
 */
suspend fun mediaSelectionLoader(
    selectedUris: List<Uri>,
    activity: MainActivity,
    config: MediaUploadConfig,
    userLocation: LocationFix?
) {
    val selectedItems: List<SelectedItem> = selectedUris.map { uri ->
        val mime = activity.contentResolver.getType(uri)
        // A null MIME type counts as a photo. High resolution means the longer side is over 7000
        // pixels, and it is judged only when duration, width and height are all positive. Any
        // non-positive value marks the video corrupted instead, so both flags never hold at once.
        // For example, 1080x7680 is high resolution, while a zero duration is corrupted.
        if (mime?.contains("video") == true) {
            val info = MediaUtils.readVideoInfo(activity, uri)
            SelectedItem(
                uri = uri.toString(),
                mimeType = mime,
                durationMs = info.duration,
                width = info.width,
                height = info.height,
                highResolution = (info.duration > 0 && info.width > 0 && info.height > 0 &&
                        maxOf(info.width, info.height) > 7000),
                corrupted = (info.duration <= 0 || info.width <= 0 || info.height <= 0)
            )
        } else {
            // 사진은 width, height 등을 0으로
            SelectedItem(
                uri = uri.toString(),
                mimeType = mime,
                durationMs = 0,
                width = 0,
                height = 0,
                highResolution = false,
                corrupted = false
            )
        }
    }

    // 3. 선택 결과 처리 로직
    val uploadedCount = config.uploaded_medias?.size ?: 0
    // Already uploaded items count as videos when their duration is positive. A null list counts
    // as 0 for both totals.
    val uploadedVideoCount = config.uploaded_medias?.count { it.duration > 0 } ?: 0
    // A negative limit turns off its count check, because both checks below need limit >= 0.
    val limit = config.file_upload_max_cnt
    val videoLimit = config.video_upload_max_cnt
    // Dropped videos raise no error, so a pick made only of such videos ends in the empty,
    // error-free result below.
    val validItems = selectedItems.filter { item ->
        // 비디오인 경우 mp4 형식만 허용하도록 필터링
        if (item.isVideo) {
            item.mimeType == "video/mp4"
        } else {
            true // 사진은 일단 통과
        }
    }
    // An empty result with no error skips every dialog and still reaches handleSelection.
    val result = if (validItems.isEmpty()) {
        // 선택된 유효한 파일이 없는 경우 (예: omv 등 필터링되어 0개가 된 경우)
        SelectionResult(emptyList(), null, false, false)
    } else {
        val photos = validItems.filterNot { it.isVideo }
        val videos = validItems.filter { it.isVideo }

        when {
            // The first matching branch wins, so count limits come before video quality. For
            // example, limit 10 with 8 uploaded and 3 picked gives FILE_COUNT_EXCEEDED even if a
            // picked video is also corrupted.
            limit >= 0 && validItems.size + uploadedCount > limit -> {
                SelectionResult(emptyList(), SelectionError.FILE_COUNT_EXCEEDED, false, false)
            }
            // Example: videoLimit 1 with one video already uploaded, and one video plus two photos
            // picked. 1 + 1 > 1, so this branch runs, and because videoLimit is not 0 the whole
            // pick is refused.
            videoLimit >= 0 && videos.size + uploadedVideoCount > videoLimit -> {
                // 비디오가 0개 허용이고 사진이 포함된 경우, 비디오 에러를 내지 않고 사진만 넘김
                if (videoLimit == 0 && photos.isNotEmpty()) {
                    // The photos go through with no error and the picked videos are dropped
                    // without notice.
                    SelectionResult(
                        items = photos,
                        error = null,
                        compatHasVideo = false,
                        compatHasLong = false
                    )
                } else {
                    SelectionResult(
                        emptyList(),
                        SelectionError.VIDEO_COUNT_EXCEEDED,
                        false,
                        false
                    )
                }
            }
            videos.any { it.corrupted } -> {
                SelectionResult(emptyList(), SelectionError.VIDEO_CORRUPTED, false, false)
            }
            // Corrupted videos were caught just above, so every duration tested here is positive;
            // anything under 2000 ms is refused.
            videos.any { it.durationMs < 2000 } -> {
                SelectionResult(emptyList(), SelectionError.VIDEO_TOO_SHORT, false, false)
            }
            videos.any { it.highResolution } -> {
                SelectionResult(emptyList(), SelectionError.VIDEO_HIGH_RESOLUTION, false, false)
            }
            else -> {
                // compatHasLong marks any video of 61_000 ms or more.
                SelectionResult(
                    items = validItems,
                    error = null,
                    compatHasVideo = videos.isNotEmpty(),
                    compatHasLong = videos.any { it.durationMs >= 61_000L }
                )
            }
        }
    }

    // Only photos get an UploadItemState, so itemsMap has no entry for videos. If two items share
    // a Uri string, the later one's state is kept.
    val images = result.items.filterNot { it.isVideo }

    val itemsMap = images.associateBy(
        { it.uri },
        {
            val uri = it.uri.toUri()

            // 1. 콜백 타입 체크 (반드시 true이어야 함)
            val isReviewCallback = config.callback_function == "returnReviewPhotos"

            // 2. 시간 범위 체크 (기기 로컬 위치 타임스탬프가 있고 사진 시간보다 앞에 있어야 함)
            var takenTime = queryLong(uri, MediaStore.Images.Media.DATE_TAKEN, activity)
            // A non-positive DATE_TAKEN falls back to EXIF. Any failure to open or read the stream
            // leaves takenTime at 0, which turns off the nearby check below.
            if (takenTime <= 0) {
                takenTime = 0L
                // DATE_TAKEN이 없으면 EXIF에서 추출
                try {
                    activity.contentResolver.openInputStream(uri)?.use { input ->
                        val exif = ExifInterface(input)
                        // 1. EXIF 표준 태그들 조회 (시도 순서 중요)
                        val tags = listOf(
                            "DateTimeOriginal", // 촬영 원본 시간
                            "DateTimeDigitized", // 디지털화 시간
                            "DateTime"           // 일반 수정 시간
                        )

                        var parsedTime: Long? = null

                        // A tag that is present but does not parse moves on to the next tag. The
                        // first tag that parses wins.
                        for (tag in tags) {
                            val value = exif.getAttribute(tag)
                            if (!value.isNullOrBlank()) {
                                // EXIF 전용 포맷: yyyy:MM:dd HH:mm:ss
                                val sdf = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
                                // EXIF times carry no zone, so this parse reads them in the
                                // device's default time zone.
                                parsedTime = try {
                                    sdf.parse(value)?.time
                                } catch (e: Exception) {
                                    null
                                }
                                if (parsedTime != null) break
                            }
                        }

                        takenTime = parsedTime ?: 0L
                    }
                } catch (e: Exception) {
                    takenTime = 0L
                }
            }

            // 3. 수정 시간을 MediaStore에서 조회
            var modifyTime = queryLong(uri, MediaStore.Images.Media.DATE_MODIFIED, activity)

            // MediaStore 값을 ms로 변환 (꺼냈을 때 초 단위면 1000을 곱함)
            if (modifyTime <= 0) {
                modifyTime = 0L
            } else if (modifyTime < 1_000_000_000_000L) {
                // Values under 10^12 are taken as seconds. For example, 1_500_000_000 becomes
                // 1_500_000_000_000 ms, while a value already in milliseconds stays as it is.
                modifyTime *= 1000L
            }

            // 4. 기기 좌표와의 거리 체크 및 조건 판별
            var isNearby = 0
            // isNearby is 0 when not checked, 2 when the times match but there is no GPS match,
            // and 1 when the photo lies within the radius. Only the review callback with a
            // location fix and a known capture time is checked.
            if (isReviewCallback && userLocation != null && takenTime > 0) {
                val locTime = userLocation.timeMillis

                // [시간 조건 체크] 오직 위치 시간이 유효할 때만 판별
                // (locTime <= takenTime 이어야 하므로 음수 차이가 나면 거리 계산 안 함)
                if (takenTime > 0 && locTime > 0 && locTime <= takenTime && takenTime <= (locTime + 6 * 60 * 60 * 1000L)) {
                    // The photo must be taken no earlier than the fix and at most 6 hours
                    // (21_600_000 ms) after it. For example, a photo taken 2 h after the fix
                    // qualifies. Meeting the time window alone already gives 2.
                    isNearby = 2
                    // 위 두 조건이 통과된 '유효한 시간대' 상황에서만 기기 좌표 GPS와의 거리 계산 시도

                    val inputStream = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri.authority == "media") {
                        // From Android Q, location EXIF is removed unless the original is
                        // requested, which needs media-location permission. Only Uris with the
                        // media authority try that route.
                        try {
                            // 원본 파일 권한 요청 시도
                            activity.contentResolver.openInputStream(MediaStore.setRequireOriginal(uri))
                        } catch (_: Exception) {
                            // SecurityException 등 발생 시 폴백
                            activity.contentResolver.openInputStream(uri)
                        }
                    } else {
                        activity.contentResolver.openInputStream(uri)
                    }

                    // A null stream leaves isNearby at 2.
                    inputStream?.use { input ->
                        val exif = ExifInterface(input)
                        // getLatLong returns null when the photo has no GPS tags, which also
                        // leaves 2.
                        val latLong = exif.getLatLong()
                        AppLogger.debug("latLong = ${latLong} contentUri = $uri")

                        if (latLong != null) {
                            val photoLat = latLong[0]
                            val photoLon = latLong[1]

                            // 하버사인(Haversine) 공식을 이용한 두 좌표 간 거리 계산 (미터 단위)
                            val earthRadius = 6371000.0
                            // Degree differences are turned into radians. For example, 0.01° of
                            // latitude is about 0.0001745 rad.
                            val dLat = (userLocation.latitude - photoLat) * Math.PI / 180
                            val dLon = (userLocation.longitude - photoLon) * Math.PI / 180

                            // 2. 하버사인 핵심 공식 구현
                            val phLatRad = photoLat * Math.PI / 180
                            val uLatRad = userLocation.latitude * Math.PI / 180 // 유저 좌표 라디안

                            val a = Math.sin(dLat / 2).pow(2) +
                                    cos(phLatRad) * cos(uLatRad) *
                                    Math.sin(dLon / 2).pow(2)

                            // c is the central angle in radians, and times the mean earth radius
                            // it gives metres. For example, c = 0.0001745 gives about 1112 m.
                            val c = 2 * atan2(sqrt(a), sqrt(1 - a))
                            val distance = earthRadius * c

                            // The test is inclusive, so a photo exactly radiusMeters away counts
                            // as nearby.
                            isNearby = if (distance <= userLocation.radiusMeters.toDouble()) 1 else 2
                            }
                        }
                    }
                }

            // 최종 UploadItemState 생성
            UploadItemState(takenTime, modifyTime, isNearby > 0, isNearby)
        }
    )

    // Only the dialogs and the hand-off run on the main thread; every read above runs on the
    // caller's dispatcher.
    withContext(Dispatchers.Main) { uploadSelectionHandler(result, activity, config, itemsMap) }
}

/**
 * Shows the message of a refused selection, else hands the selection to handleSelection.
 */
private suspend fun uploadSelectionHandler(
    result: SelectionResult,
    activity: MainActivity,
    config: MediaUploadConfig,
    itemsMap: Map<String, UploadItemState>
) {

    val items = result.items
    AppLogger.debug("uploadSelectionHandler items = ${result.items}")
    when {
        // Any error returns early, so only an error-free result, even an empty one, reaches
        // handleSelection.
        result.error != null -> {
            when (result.error) {
                SelectionError.FILE_COUNT_EXCEEDED -> {
                    // This already runs on Main, and runOnUiThread runs the dialog at once when
                    // called on the UI thread.
                    withContext(Dispatchers.Main) {
                        val msg = "첨부파일로 최대 ${config.file_upload_max_cnt}개의 사진/동영상을 선택하실 수 있습니다."

                        activity.runOnUiThread {
                            DialogUtils.showAlertDialog(activity, msg, false)
                        }
                    }
                }

                SelectionError.VIDEO_COUNT_EXCEEDED -> {
                    withContext(Dispatchers.Main) {
                        val msg = "첨부파일로 최대 ${config.video_upload_max_cnt}개의 동영상을 선택하실 수 있습니다."

                        activity.runOnUiThread {
                            DialogUtils.showAlertDialog(activity, msg, false)
                        }
                    }
                }

                SelectionError.VIDEO_CORRUPTED -> {
                    withContext(Dispatchers.Main) {
                        val msg = "해당 동영상은 정상 재생이 되지 않습니다.\n확인 부탁드립니다."

                        activity.runOnUiThread {
                            DialogUtils.showAlertDialog(activity, msg, false)
                        }
                    }
                }

                SelectionError.VIDEO_TOO_SHORT -> {
                    withContext(Dispatchers.Main) {
                        val msg = "2초 미만 영상은 선택하실 수 없습니다.\n2초 이상 영상으로 선택해 주세요."

                        activity.runOnUiThread {
                            DialogUtils.showAlertDialog(activity, msg, false)
                        }
                    }
                }

                SelectionError.VIDEO_HIGH_RESOLUTION -> {
                    withContext(Dispatchers.Main) {
                        val msg = "고해상도 동영상은 선택 및 업로드 하실 수 없습니다."

                        activity.runOnUiThread {
                            DialogUtils.showAlertDialog(activity, msg, false)
                        }
                    }
                }

                else -> { /* nothing */ }
            }

            // FILE_COUNT_EXCEEDED only shows its dialog. The four video errors also call
            // app_uploadCancel() in the loaded page.
            if (result.error == SelectionError.VIDEO_CORRUPTED
                || result.error == SelectionError.VIDEO_TOO_SHORT
                || result.error == SelectionError.VIDEO_HIGH_RESOLUTION
                || result.error == SelectionError.VIDEO_COUNT_EXCEEDED) {
                withContext(Dispatchers.Main) {
                    activity.viewBinding.webView.evaluateJavascript("app_uploadCancel();", null)
                }
            }
            return
        }

        else -> handleSelection(result, activity, config, itemsMap)
    }
}
