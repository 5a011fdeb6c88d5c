/*
 * Uploads one list of picked media, either all images or all videos, one item at a time. It first
 * asks requestUploadTicket on the IO dispatcher for as many item specs as there are items, then
 * pairs item i with spec i. Each success becomes a ResultFileData in uploadResults and advances
 * the countdown, and each failure goes to handleError with a tag naming the failing step. Before
 * most failures are reported, a cancelled status or a cleared uploading flag makes it return
 * quietly.
 */
package app.imageupload

import app.media.MediaUtils
import app.imageselect.model.PickedMedia
import co.kr.garrera.android.imageselect.data.ResultFileData
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 선택한 이미지, 동영상 업로드
 */
internal suspend fun uploadSelectedFiles(items: ArrayList<PickedMedia>, viewModel: ImageSelectViewModel, isVideo: Boolean, key: String) {
    try {
        // An empty list returns before any request, so runUploadsConcurrently can pass an empty
        // images or videos list without a network call.
        if (items.isEmpty()) return

        // 업로드 티켓을 요청
        var fileResponse = withContext(Dispatchers.IO) { requestUploadTicket(isVideo, viewModel, items.size) }

        // key가 있고 isCurrentUuid("")가 참이면 업로드를 진행하지 않음
        if (key.isNotEmpty() && viewModel.isCurrentUuid("")){
            // 취소
        } else {
            // Marks the upload as running and records key as its uuid; the checks inside the loop
            // stop it once _isUploading turns false or the status becomes CANCEL.
            viewModel._isUploading.value = true
            viewModel.uploadUuid.value = key

            // Serves both as the index into itemSpecs and as the position given to handleError; it
            // advances for every item, failed ones included, so item i always uses spec i.
            var itemIndex = 0

            items.forEach {
                // getOrNull gives null when the response has fewer specs than items or no data at
                // all; for example three items with two specs leaves the third without a spec.
                val itemSpecs = fileResponse.data?.itemSpecs?.getOrNull(itemIndex)

                if (itemSpecs == null) {
                    // 업로드 상태가 취소일 경우 리턴
                    if (viewModel.status.value == UploadStatus.CANCEL) {
                        return
                    }

                    // 업로드 중이 아닐경우 리턴
                    if (!viewModel._isUploading.value) {
                        return
                    }

                    // A missing spec is reported for that item only, and the loop moves on to the
                    // next item.
                    viewModel.handleError(Exception(), "(ITEM_SPECS_API)", false, itemIndex)
                } else {
                    if (isVideo) {
                        // The first value of the pair is success and the second is the failure
                        // cause; the cancel checks run after it returns, so a video finishing
                        // after a cancel is not recorded.
                        val uploadSuccess: Pair<Boolean, Exception?> = viewModel.uploadVideo(it.path, it.encodedPath, itemSpecs.uploadUrl)

                        // 업로드 상태가 취소일 경우 리턴
                        if (viewModel.status.value == UploadStatus.CANCEL) {
                            return
                        }

                        // 업로드 중이 아닐경우 리턴
                        if (!viewModel._isUploading.value) {
                            return
                        }

                        if(uploadSuccess.first){
                            viewModel.uploadResults.add(
                                ResultFileData(
                                    fileID = itemSpecs.id,                    // 파일 UUID
                                    servingUrl = itemSpecs.servingUrl,        // 원본 링크
                                    dynamicThumbnailUrl = itemSpecs.dynamicThumbnailUrl, // 동적 썸네일 링크
                                    staticThumbnailUrl = itemSpecs.staticThumbnailUrl, // 정적 썸네일 링크
                                    isVideoType = true,                       // 동영상 여부
                                    duration = it.duration,                   // 동영상 시간
                                    fileResolution = it.resolution,           // 동영상 크기
                                    originVideoResolution = it.convertedSize, // 변환된 동영상 크기
                                    contentUri = it.uri,
                                    contentUuid = it.uuid,                    // 업로드 bucket
                                    startTime = it.trimStart
                                )
                            )

                            viewModel.updateCountdown()
                        }else{
                            // A failure with no exception attached reports nothing, and the item
                            // is simply skipped.
                            uploadSuccess.second?.let{ error ->
                                viewModel.handleError(error, "(VIDEO_UPLOAD_API)", false, itemIndex)
                            }
                        }
                    }else{
                        // For images the cancel checks run only on failure, so an image that
                        // uploads successfully is still recorded after a cancel.
                        val uploadSuccess = viewModel.uploadResizedImage(it.path, itemSpecs.uploadUrl)
                        // 성공
                        if (uploadSuccess.first) {
                            // Image entries take their size from the file through
                            // MediaUtils.readImageSize and carry empty thumbnail URLs and zero
                            // duration.
                            viewModel.uploadResults.add(
                                ResultFileData(
                                    fileID = itemSpecs.id,             // 파일 UUID
                                    servingUrl = itemSpecs.servingUrl, // 원본 링크
                                    dynamicThumbnailUrl = "",
                                    staticThumbnailUrl = "",
                                    isVideoType = false,               // 동영상 여부
                                    duration = 0L,                     // 동영상 시간
                                    fileResolution = MediaUtils.readImageSize(viewModel.app, it.path), // 이미지 크기
                                    recommend = it.recommend,          // 방문 장소 근처에서 찍은 사진(추천)
                                    imageTakenTimestamp = it.dateAdded,
                                    imageModifiedTimestamp = it.dateModified,
                                    contentUri = it.path,
                                    contentUuid = it.uuid,             // 업로드 bucket
                                )
                            )

                            viewModel.updateCountdown()
                        }else {
                            // 업로드 상태가 취소일 경우 리턴
                            if (viewModel.status.value == UploadStatus.CANCEL) {
                                return
                            }

                            // 업로드 중이 아닐경우 리턴
                            if (!viewModel._isUploading.value) {
                                return
                            }

                            uploadSuccess.second?.let{ error ->
                                viewModel.handleError(error, "(IMAGE_UPLOAD_API)", false, itemIndex)
                            }
                        }
                    }
                }
                itemIndex ++
            }
        }
    } catch (e: CancellationException) {
        // Cancellation goes on to the caller instead of being reported as an upload error.
        throw e
    } catch (e: Exception) {
        // 업로드 상태가 취소일 경우 리턴
        if (viewModel.status.value == UploadStatus.CANCEL) {
            return
        }

        // Any other exception, such as one thrown while requesting specs, is reported once, with
        // the count of uploads done so far as the index rather than a per-item index.
        viewModel.handleError(e, "(UPLOAD_API)", false, viewModel.getUploadedCount())
    }
}
