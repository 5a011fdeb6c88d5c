/*
 * Hosts a screen that lists picked media, previews the selected item, and starts conversion or
 * upload of the chosen files. onCreate reads the picked files from the intent, puts videos before
 * photos in uploadViewModel.selectedFiles, and fetches image sizes on IO. ImageListRefresher then
 * receives that result on the main thread. Clicks, flows and LiveData are routed to
 * MediaListCallback, UploadStateObserver and EditorBackPressCallback instances that hold this
 * activity. The state they share is binding, the two view models, videoConverter and
 * previewLoopJob, so onCreate must run before any other member is used.
 */
package co.kr.garrera.android.imageselect.view

import analytics.AnalyticsTracker
import android.content.res.Resources
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.appcompat.app.AppCompatActivity
import app.dispatch2.CallbackDispatcher
import click.ClickUtils
import co.kr.garrera.android.R
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import com.bumptech.glide.Glide
import com.bumptech.glide.util.Preconditions
import compat.IntentExtras
import convert.ConvertCompleteEvent
import convert.ConvertSession
import convert.ConvertState
import dispatch.RunnableTask
import convert.ConvertViewModel
import decoration.SpacingDecoration
import dialog.DialogUtils
import app.imageselect.work.EditorBackPressCallback
import app.imageselect.work.ImageEditorListAdapter
import app.imageselect.work.ImageListRefresher
import app.imageselect.work.MediaListCallback
import app.imageselect.work.ProgressUpdater
import app.imageselect.work.SelectedItemScroller
import app.imageselect.work.UploadStarter
import app.imageselect.work.UploadStateObserver
import app.imageselect.work.PreviewPreparedListener
import ext.collectFlowInLifecycle
import ext.enterImmersiveMode
import ext.getNavigationBarHeight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import app.media.MediaUtils
import app.imageselect.model.PickedMedia
import app.imageupload.fetchImageSizes
import app.imageupload.ImageSelectViewModel
import app.imageselect.binding.ImageSelectBinding
import java.util.Timer
import java.util.concurrent.Future
import java.util.regex.Pattern

class ImageEditorListActivity : AppCompatActivity() {
    var timer: Timer? = null
    lateinit var binding: ImageSelectBinding
    /**
     * Assigned only in setupThumbnailList; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var videoThumbnailAdapter: ImageEditorListAdapter
    lateinit var uploadViewModel: ImageSelectViewModel
    lateinit var convertViewModel: ConvertViewModel
    /**
     * Comes from ConvertSession.getInstance in onCreate and in selectItem and may be null. It is
     * released in onDestroy and before an upload starts.
     */
    var videoConverter: ConvertSession? = null
    /**
     * Cancelled by updatePreview before each new preview and again in onStop.
     */
    var previewLoopJob: Job? = null
    /**
     * Registered with onBackPressedDispatcher in onCreate, so it is active only while the
     * activity's lifecycle allows.
     */
    val backCallback = EditorBackPressCallback(this, 1)
    /**
     * Set as the session listener and as the observer of the session's state LiveData in onCreate.
     */
    val convertListener = UploadStateObserver(this, 0)

    /**
     * Registered as a property initializer, which happens before the activity reaches STARTED, as
     * registerForActivityResult requires.
     */
    val pickMediaLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), CallbackDispatcher(17, this))
    val convertOptions = MediaUtils.convertOptions

    /**
     * Observes uploadViewModel.status from onCreate onward.
     */
    val uploadStateObserver = UploadStateObserver(this, 1)
    /**
     * Logs first so the loadingTime in the event is measured before the cancel. It then stops the
     * converter's task without interrupting a running thread, resets progress to 0 and cancels in
     * the view model. A null task is skipped.
     */
    fun cancelUpload(activity: ImageEditorListActivity = this) {
        activity.logEvent(activity, "mediaList_uploadProgress_cancel_click")
        val converter = activity.videoConverter
        if (converter != null) {
            (converter.task as Future<*>?)?.cancel(false)
        }
        activity.uploadViewModel.progress.value = 0
        activity.uploadViewModel.cancelUpload()
    }

    /**
     * Builds the thumbnail strip, marks one item as selected and scrolls to it. The adapter is
     * replaced on every call.
     */
    fun setupThumbnailList(activity: ImageEditorListActivity, list: List<PickedMedia>) {
        val recyclerView = activity.binding.recyclerView
        // With no item animator, list updates appear without change animations.
        recyclerView.itemAnimator = null
        activity.videoThumbnailAdapter = ImageEditorListAdapter()
        val metrics = Resources.getSystem().displayMetrics
        // The spacing is 16 dp converted with the system density. For example, a density of 2.75
        // gives 44 px.
        val spacing = (metrics.density * 16f).toInt()
        recyclerView.addItemDecoration(SpacingDecoration(spacing))
        recyclerView.adapter = activity.videoThumbnailAdapter
        // An empty list gets no selection and no scroll, but the adapter still receives the empty
        // list below.
        if (list.isNotEmpty()) {
            // All flags are cleared first, so the choice below starts from a clean state.
            list.forEach {
                it.selected = false
            }
            // Preselect the first item of 61 seconds or longer, otherwise the first item
            val firstLongItem = list.firstOrNull {
                it.duration >= 61000L
            }
            firstLongItem?.selected = true
            var targetItem: PickedMedia =
                firstLongItem ?: list[0]
            // The lookup uses PickedMedia equality against selectedFiles. When no long item
            // exists, the result is -1 and the first item is chosen.
            val selectedIndex =
                if (firstLongItem != null)
                    activity.uploadViewModel.selectedFiles.indexOf(firstLongItem)
                else
                    -1
            if (selectedIndex == -1) {
                targetItem = list[0]
                targetItem.selected = true
            }
            // The scroll runs on Main in lifecycleScope, so it is dropped if the activity is
            // destroyed first.
            activity.lifecycleScope.launch(
                Dispatchers.Main,
                block = { SelectedItemScroller(targetItem, activity) }
            )
        }
        // The adapter receives items made by PickedMedia.copyOf, not the list's own objects.
        activity.videoThumbnailAdapter.submitList(list.map { PickedMedia.copyOf(it) }.toMutableList())
        activity.videoThumbnailAdapter.rootClickListener = MediaListCallback(activity, 1)
        activity.videoThumbnailAdapter.frameClickListener = MediaListCallback(activity, 2)
    }

    /**
     * Fills a Bundle with parameters that depend on eventName and sends it under that name. Names
     * not matched below are sent with an empty bundle. runtime is read only by the three click
     * events that put it.
     */
    fun logEvent(activity: ImageEditorListActivity, eventName: String, runtime: Int = 0) {
        // An empty selectedFiles fails indexing. The catch below swallows that failure, and the
        // event is then not sent.
        try {
            val bundle = Bundle()
            when (eventName) {
                "mediaList_uploadProgress_cancel_click" -> {
                    val currentTimeMillis = System.currentTimeMillis()
                    // Whole seconds since uploadTime, rounded down by integer division and
                    // followed by a fixed suffix. For example, 12,500 ms gives "12".
                    bundle.putString(
                        "loadingTime",
                        ((currentTimeMillis - activity.uploadViewModel.uploadTime.value) / 1000).toString() + "초"
                    )
                }

                "mediaList_uploadProgress_view" -> {
                    val currentTimeMillis = System.currentTimeMillis()
                    bundle.putString(
                        "loadingTime",
                        ((currentTimeMillis - activity.uploadViewModel.uploadTime.value) / 1000).toString() + "초"
                    )
                }

                "reviewWrite_upload_fail" -> {
                    // Strips every character except letters, digits, dot, parentheses, underscore
                    // and space. For example, "Timeout: 30s!" becomes "Timeout 30s".
                    val pattern = Pattern.compile("[^A-Za-z0-9.()_ ]")
                    val failureReasons = pattern.matcher(
                        activity.uploadViewModel.lastError.value
                    ).replaceAll("")
                    bundle.putString("failureReasons", failureReasons)
                    val intValue = activity.uploadViewModel.currentStep.value
                    // The step is raised to at least 1 and paired with the file count. For
                    // example, step 0 with 3 files gives "1,3".
                    bundle.putString(
                        "failMediaPosition",
                        (if (intValue >= 1) intValue else 1).toString() + "," + activity.uploadViewModel.selectedFiles.size
                    )
                }

                "mediaList_bottomCta_upload_click" -> {
                    bundle.putInt(
                        "selectMovieNum",
                        activity.uploadViewModel.selectedFiles.count { it.isVideo }
                    )
                    bundle.putInt(
                        "over60SecNum",
                        activity.uploadViewModel.selectedFiles.count {
                            // The same 61-second threshold that setupThumbnailList uses for
                            // preselection.
                            it.duration >= 61000L
                        }
                    )
                }

                "mediaList_thumbnail_click" -> {
                    bundle.putInt("runtime", runtime)
                }

                "mediaList_edit_click" -> {
                    bundle.putInt("runtime", runtime)
                }

                "reviewWrite_videoResolution_fail" -> {
                    // The 1-based step becomes a list index, and both an index past the end and a
                    // negative index fall back to 0. For example, step 5 with 3 files gives 0, and
                    // step 0 gives -1, which is also read as 0.
                    var index = activity.uploadViewModel.currentStep.value - 1
                    if (index > activity.uploadViewModel.selectedFiles.size - 1) {
                        index = 0
                    }
                    // The resolution pair is written second value first.
                    bundle.putString(
                        "resolution",
                        "" + activity.uploadViewModel.selectedFiles[if (index < 0) 0 else index].resolution.second + "," + activity.uploadViewModel.selectedFiles[if (index < 0) 0 else index].resolution.first
                    )
                }

                "mediaList_thumbnail_delete_click" -> {
                    bundle.putInt("runtime", runtime)
                }

                "mediaList_view" -> {
                    bundle.putInt(
                        "over60SecNum",
                        activity.uploadViewModel.selectedFiles.count {
                            it.duration >= 61000L
                        }
                    )
                }

                "reviewWrite_videoResolution_success" -> {
                    // A success always reports the fixed value "0,0".
                    bundle.putString("resolution", "0,0")
                }

                "mediaList_topGnb_back_click" -> {
                    bundle.putInt(
                        "selectMovieNum",
                        activity.uploadViewModel.selectedFiles.count { it.isVideo }
                    )
                    bundle.putInt(
                        "over60SecNum",
                        activity.uploadViewModel.selectedFiles.count {
                            it.duration >= 61000L
                        }
                    )
                }
            }
            AnalyticsTracker.getInstance()
            // The bundle is sent under eventName through the tracker's client.
            AnalyticsTracker.getInstance().client.logEvent(bundle, null, eventName, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shortcut that logs against this activity.
     */
    fun logEvent(eventName: String, runtime: Int = 0) = logEvent(this, eventName, runtime)

    /**
     * Switches the preview between the video view and the image view for item. The edit button and
     * the long-duration warning are shown only for videos.
     */
    fun updatePreview(item: PickedMedia) {
        previewLoopJob?.cancel()
        if (item.isVideo) {
            // The old video is suspended, its URI cleared and its prepared listener removed before
            // the new URI is set. The listener for the new item is attached only after
            // setVideoURI.
            binding.previewVideoView.suspend()
            binding.previewVideoView.setVideoURI(null)
            binding.previewVideoView.isVisible = false
            binding.previewVideoView.isVisible = true
            binding.previewVideoView.setOnPreparedListener(null)
            // The warning follows item.isLongDuration() for each video.
            binding.longDurationWarningLinearLayout.isVisible = item.isLongDuration()
            binding.editButtonLinearLayout.isVisible = true
            binding.previewImageView.isVisible = false
            binding.previewVideoView.isVisible = true
            binding.previewVideoView.pause()
            binding.previewVideoView.setVideoURI(Uri.parse(item.videoPath))
            binding.previewVideoView.setOnPreparedListener(
                PreviewPreparedListener(item, this)
            )
        } else {
            binding.longDurationWarningLinearLayout.isVisible = false
            binding.editButtonLinearLayout.isVisible = false
            binding.previewVideoView.isVisible = false
            binding.previewImageView.isVisible = true
            val thumbnail = if (item.isVideo) {
                val uri = Uri.parse(item.uri)
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(this, uri)
                    retriever.getFrameAtTime(0)
                } catch (e: Exception) {
                    null
                } finally {
                    retriever.release()
                }
            } else null

            // cropPreview picks a center crop. Otherwise Glide sizes the load to the screen width,
            // such as 1080 px on a 1080-wide display.
            if (item.cropPreview) {
                val context = binding.previewImageView.context
                // Throws before Glide.with if the view has no context.
                Preconditions.checkNotNull(
                    context,
                    "You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed)."
                )
                Glide.with(context).load(
                    thumbnail ?: item.uri
                ).centerCrop().into(binding.previewImageView)
            } else {
                val context = binding.previewImageView.context
                Preconditions.checkNotNull(
                    context,
                    "You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed)."
                )
                Glide.with(context).load(
                    thumbnail ?: item.uri
                ).override(Resources.getSystem().displayMetrics.widthPixels)
                    .into(binding.previewImageView)
            }
        }
    }

    /**
     * Logs the back click and the popup view, then shows the confirm dialog. The dialog's result
     * is handled by MediaListCallback.
     */
    fun showBackDialog() {
        logEvent(this, "mediaList_topGnb_back_click")
        logEvent(this, "mediaList_goAlbumPopup_view")
        DialogUtils.showDialog(
            this,
            getString(R.string.media_mediaListActivity_toastFileDeleteTitle),
            getString(R.string.media_mediaListActivity_toastFileDeleteMsg),
            getString(R.string.cancel),
            MediaListCallback(this, 0)
        )
    }

    fun showLoading(show: Boolean) {
        binding.loadingProgressBar.isVisible = show
    }


    /**
     * index is 1-based. A value of 1 or more converts fileItems[index - 1], so 1 maps to
     * fileItems[0]. A value of 0 or less releases the converter and starts the upload.
     */
    fun selectItem(index: Int) {
        if (index - 1 >= 0) {
            videoConverter = null
            videoConverter = ConvertSession.getInstance(application)
            if (convertViewModel.convertTask != null) {
                convertViewModel.convertTask = null
            }
            // uploadIndex and convertingUri record which file is being converted, before the state
            // is set to LOAD.
            uploadViewModel.uploadIndex = index - 1
            val itemUri =
                (uploadViewModel.fileItems.value[index - 1].uri)
            uploadViewModel.convertingUri = itemUri
            val uri = Uri.parse(itemUri)
            convertViewModel.state.value = ConvertState.LOAD
            // A task still stored here is cancelled with interruption, and a ConvertCompleteEvent
            // for this index is posted before the new task replaces it.
            val previousTask = convertViewModel.convertTask
            if (previousTask != null) {
                previousTask.cancel(true)
                convertViewModel.postEvent(ConvertCompleteEvent(index))
            }
            // The returned Future is kept in convertTask so the next call can find it.
            convertViewModel.convertTask = convertViewModel.executor.submit(
                RunnableTask(convertViewModel, 7, uri)
            )
        } else {
            videoConverter?.release()
            // The uuid is read once, so ProgressUpdater tracks the upload current at this call.
            val uploadUuId =
                uploadViewModel.uploadUuid.value
            val progressJob = lifecycleScope.launch(
                Dispatchers.Main,
                block = { ProgressUpdater(this@ImageEditorListActivity, uploadUuId) }
            )
            // UploadStarter runs on IO and is handed the progress job launched just above.
            lifecycleScope.launch(
                Dispatchers.IO,
                block = { UploadStarter(progressJob, this@ImageEditorListActivity) }
            )
        }
    }

    fun updateSelectedCount() {
        // The count fills the placeholder in the subtitle string. For example, 3 selected files
        // put 3 there.
        binding.uploadButtonTextView.text = String.format(
            getString(R.string.media_mediaListActivity_actionSubtitle),
            uploadViewModel.selectedFiles.size
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // uploadViewModel is created and observed before anything reads it. The binding is
        // inflated before setContentView uses its root.
        uploadViewModel = ViewModelProvider(this).get(ImageSelectViewModel::class.java)
        uploadViewModel.status.observe(this, uploadStateObserver)
        binding = ImageSelectBinding.inflate(layoutInflater)
        convertViewModel = ViewModelProvider(this).get(ConvertViewModel::class.java)
        setContentView(binding.root)
        val session = ConvertSession.getInstance(application)
        videoConverter = session
        // Without a session, no converter listener or state observer is attached.
        if (session != null) {
            session.listener = convertListener
            session.stateLiveData.observe(this, convertListener)
        }
        collectFlowInLifecycle(convertViewModel.resultFlow, MediaListCallback(this, 4))

        showLoading(true)
        // On API 33 and above, the list is read through IntentExtras. Older versions use
        // getSerializableExtra directly.
        val fileList = if (Build.VERSION.SDK_INT >= 33) {
            IntentExtras.readUploadFileInfo(intent) as ArrayList<PickedMedia>?
        } else {
            intent.getSerializableExtra("uploadFileInfo") as ArrayList<PickedMedia>
        }
        val deleteList = intent.getStringArrayListExtra("deleteFileInfo")
        // Missing extras fall back to 0 for the counts, empty strings for the path and callback,
        // and 640 for the resize length.
        uploadViewModel.uploadMaxCount = intent.getIntExtra("uploadMaxCount", 0)
        uploadViewModel.videoUploadMaxCount = intent.getIntExtra("videoUploadMaxCount", 0)
        uploadViewModel.uploadPath = intent.getStringExtra("uploadPath") ?: ""
        uploadViewModel.callbackFunction = intent.getStringExtra("callbackFunction") ?: ""
        uploadViewModel.targetImageSize = intent.getIntExtra("resize_pixel_length", 640)
        if (fileList != null) {
            // Videos first, then photos
            val videos = fileList.filter { it.isVideo }
            val photos = fileList.filter { !it.isVideo }
            // Relative order is kept within each group. For example, [photoA, videoB, photoC]
            // becomes [videoB, photoA, photoC].
            uploadViewModel.selectedFiles = videos + photos
            // Logged after selectedFiles is set, so over60SecNum counts the new list.
            logEvent(this, "mediaList_view")

            // The size fetch runs in viewModelScope on IO. The refresher waits for it on Main in
            // lifecycleScope, which ends with the activity.
            val imageSizes = uploadViewModel.viewModelScope.async(
                Dispatchers.IO,
                block = { fetchImageSizes(uploadViewModel) }
            )
            lifecycleScope.launch(
                Dispatchers.Main,
                block = { ImageListRefresher(imageSizes, this@ImageEditorListActivity) }
            )
        }
        // Each key not yet in uploadedItems is appended by assigning a new list. For example, [a]
        // with keys [a, b] becomes [a, b].
        deleteList?.forEach { key ->
            val deletedUuids = uploadViewModel.uploadedItems
            if (!deletedUuids.value.contains(key)) {
                val currentList = deletedUuids.value.toMutableList().apply {
                    add(key)
                }
                deletedUuids.value = currentList
            }
        }

        collectFlowInLifecycle(uploadViewModel._progress, MediaListCallback(this, 5))
        // Back, edit and upload taps go through throttled listeners to separate MediaListCallback
        // instances.
        ClickUtils.setOnThrottledClickListener(
            binding.backButtonImageView,
            MediaListCallback(this, 6)
        )
        ClickUtils.setOnThrottledClickListener(
            binding.editButtonLinearLayout,
            MediaListCallback(this, 7)
        )
        ClickUtils.setOnThrottledClickListener(
            binding.uploadButtonTextView,
            MediaListCallback(this, 8)
        )
        collectFlowInLifecycle(convertViewModel.eventFlow, MediaListCallback(this, 9))
        onBackPressedDispatcher.addCallback(this, backCallback)
        enterImmersiveMode()
        // When the navigation bar height is 0, the spacer keeps its layout height. Otherwise it is
        // set to that height.
        if (getNavigationBarHeight() == 0) return
        binding.bottomNavigationSpacing.updateLayoutParams { height = getNavigationBarHeight() }
    }

    override fun onDestroy() {
        // The converter is released before the activity's own teardown.
        videoConverter?.release()
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        // Stopping the activity ends any preview job, in addition to the cancel in updatePreview.
        previewLoopJob?.cancel(null)
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
