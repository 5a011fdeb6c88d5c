package app.dispatch2

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log

import androidx.lifecycle.lifecycleScope
import androidx.media3.common.FlagSet
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.RandomTrackSelection
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil

import backend.TransportTarget

import captions.CaptionUtil

import co.kr.garrera.android.AppConfig
import co.kr.garrera.android.CtApplication
import co.kr.garrera.android.MainActivity
import co.kr.garrera.android.MainActivityResultHandler
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity

import codec.EncodeFailureException

import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import components.InstanceFactory

import config.ConfigSnapshot

import contentimpl.InputContentImpl

import contentinfo.ContentBuilder
import contentinfo.LegacyContentBuilder
import contentinfo.ViewContentSupport

import cues.CueEncoder

import cursor.CursorCallback

import dispatch.CallbackTarget

import guard.GuardedTask

import inputcontent.InputContentWrapper

import json.JsonEncoderSettings
import json.JsonObjectWriter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import listeners.FailureListener
import listeners.SuccessListener
import listeners.TaskBuilder

import logbatch.LogBatch
import logbatch.LogResponse

import media.ConvertSession
import media.SessionCallback

import metrics.DropReason
import metrics.MetricsReport

import mp4.FragmentedReader

import org.json.JSONException

import persistence.EventDatabaseStore

import platformcontent.PlatformContentBuilder

import playback.CueSink

import provision.ProvidedValue
import provision.ValueProvider

import registry.ComponentContext

import reporting.MetricsBuilder

import result.ActivityOutcome
import result.ResultCallback

import retry.RetryableCall

import scheduling.EventRescheduler
import scheduling.MetricsUploader

import selection.SelectedMedia

import subtitle.CueSample
import subtitle.SubtitleSampleExtractor
import subtitle.TimedCues

import transport.EventUploadBackend
import transport.UploadResponse

import ts.SeiPayloadReader
import ts.UserDataPayloadReader

import txn.TransactionCallback

import upload.UploadRequest

import videoinfo.VideoInfoReader

import widget.ContentEditText

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.UUID
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

// Shared callback for many listener types: [kind] picks the branch and [delegate] is the captured target.
class CallbackDispatcher(
    val kind: Int,
    val delegate: Any?,
) : ValueProvider, SuccessListener, FailureListener, Consumer<TimedCues>, GuardedTask, SessionCallback,
    ResultCallback, TaskBuilder, ListenerSet.IterationFinishedEvent<Player.Listener>, CallbackTarget,
    DefaultTrackSelector.TrackInfo.Factory<DefaultTrackSelector.TrackInfo<*>>,
    TrackSelectionUtil.AdaptiveTrackSelectionFactory, InstanceFactory, RetryableCall,
    DeepLinkListener {

    /**
     * Fixes kind at 14 with the session as delegate. The Long argument is not used.
     */
    constructor(convertSession: ConvertSession, l: Long) : this(14, convertSession)

    @Throws(IOException::class)
    fun doSend(request: UploadRequest): UploadResponse {
        val backend = delegate as EventUploadBackend
        val tag = android.support.v4.media.session.a_2.u("CctTransportBackend")
        val loggable = Log.isLoggable(tag, 4)
        val url = request.url as URL
        if (loggable) {
            Log.i(tag, String.format("Making request to: %s", url))
        }
        val connection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30000 ms, while the read timeout comes from the backend.
        connection.connectTimeout = 30000
        connection.readTimeout = backend.readTimeout
        connection.doOutput = true
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        // The API key header is sent only when the request carries a key.
        val apiKey = request.apiKey as String?
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }

        // Failures while connecting or encoding become synthetic responses instead of exceptions.
        // An unknown host or a refused connection gives 500, and any other I/O or encode failure
        // gives 400. ConnectException and UnknownHostException are subclasses of IOException, so
        // their catches must stay above the IOException catch.
        try {
            // The body is gzip-compressed JSON to match the Content-Encoding header. The writer is
            // flushed inside both use blocks so buffered text reaches the GZIPOutputStream before
            // closing it writes the gzip trailer.
            connection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    val encoder = backend.dataEncoder
                    val batch = request.batch as LogBatch
                    val writer = BufferedWriter(OutputStreamWriter(stream))
                    val settings = encoder.config as JsonEncoderSettings
                    val jsonWriter = JsonObjectWriter(
                        writer,
                        settings.objectEncoders,
                        settings.valueEncoders,
                        settings.fallbackEncoder,
                        settings.ignoreNullValues,
                    )
                    jsonWriter.write(batch)
                    jsonWriter.finish()
                    jsonWriter.writer.flush()
                }
            }
        } catch (e: ConnectException) {
            android.support.v4.media.session.a_2.l(
                "CctTransportBackend",
                "Couldn't open connection, returning with 500", e,
            )
            return UploadResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            android.support.v4.media.session.a_2.l(
                "CctTransportBackend",
                "Couldn't open connection, returning with 500", e,
            )
            return UploadResponse(500, null, 0L)
        } catch (e: EncodeFailureException) {
            android.support.v4.media.session.a_2.l(
                "CctTransportBackend",
                "Couldn't encode request, returning with 400", e,
            )
            return UploadResponse(400, null, 0L)
        } catch (e: IOException) {
            android.support.v4.media.session.a_2.l(
                "CctTransportBackend",
                "Couldn't encode request, returning with 400", e,
            )
            return UploadResponse(400, null, 0L)
        }

        // Reading the status code waits for the server's reply. I/O errors from here on are not
        // mapped to a status and propagate as IOException.
        val responseCode = connection.responseCode
        val statusTag = android.support.v4.media.session.a_2.u("CctTransportBackend")
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        android.support.v4.media.session.a_2.h(
            "CctTransportBackend", "Content-Type: %s",
            connection.getHeaderField("Content-Type"),
        )
        android.support.v4.media.session.a_2.h(
            "CctTransportBackend", "Content-Encoding: %s",
            connection.getHeaderField("Content-Encoding"),
        )

        // Only 301, 302 and 307 skip this block and reach the redirect response below. Any other
        // code that is not 200 returns at once with no body read and a next-request value of 0.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return UploadResponse(responseCode, null, 0L)
            }
            connection.inputStream.use { inputStream ->
                val stream: InputStream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
                stream.use {
                    // Only a 200 reply carries a parsed nextRequestMillis; every other path
                    // returns 0. Returning inside use still closes both streams.
                    val nextRequestMillis = LogResponse.parse(BufferedReader(InputStreamReader(stream))).nextRequestMillis
                    return UploadResponse(responseCode, null, nextRequestMillis)
                }
            }
        }

        // Reached only for 301, 302 or 307, because redirects are not followed automatically. The
        // Location header becomes the returned URL. If the header is missing, URL throws
        // MalformedURLException, which leaves the method as the declared IOException.
        val headerField = connection.getHeaderField("Location")
        return UploadResponse(responseCode, URL(headerField), 0L)
    }

    override fun accept(o: TimedCues) {
        when (kind) {
            6 -> {
                val extractor = delegate as SubtitleSampleExtractor
                val sample = CueSample(
                    o.startTimeUs,
                    CueEncoder.encode(o.cues, o.durationUs),
                )
                extractor.samples.add(sample)
                val seekTimeUs = extractor.seekTimeUs
                // Every cue is stored in samples. With the sentinel seek time every sample is also
                // written. Otherwise only cues ending at or after seekTimeUs are written.
                if (seekTimeUs == -9223372036854775807L || o.endTimeUs >= seekTimeUs) {
                    extractor.writeToOutput(sample)
                }
            }

            else -> {
                (delegate as CueSink).handle(o)
            }
        }
    }

    override fun apply(o: Any?): Any? {
        val event = o as SessionEventData
        val s = SessionEventsCodec.eventEncoder.encode(event)
        Log.d("EventGDTLogger", "Session Event: " + s)
        return s.toByteArray(Charsets.UTF_8)
    }

    fun feedSampleData(l: Long, array: ParsableByteArray) {
        when (kind) {
            // Kinds 5 and 18 feed a reader's caption outputs through consume. Any other kind is
            // treated as a user-data reader and uses consumeCcData.
            5 -> CaptionUtil.consume(l, array, (delegate as FragmentedReader).ceaOutputs)
            18 -> CaptionUtil.consume(l, array, (delegate as SeiPayloadReader).outputs)
            else -> CaptionUtil.consumeCcData(l, array, (delegate as UserDataPayloadReader).outputs)
        }
    }

    fun commitContent(content: InputContentWrapper, flags: Int, bundle: Bundle?): Boolean {
        var extras = bundle
        val sdkInt = Build.VERSION.SDK_INT
        // On API 25 and above with bit 1 set in flags, permission for the content is requested
        // first, and a failure rejects the commit. The content info is then put into a copy of the
        // Bundle, so the caller's extras are never changed.
        if (sdkInt >= 25 && (flags and 1) != 0) {
            try {
                (content.impl as InputContentImpl).requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val parcelable = (content.impl as InputContentImpl).inputContentInfo() as Parcelable?
            extras = if (extras == null) {
                Bundle()
            } else {
                Bundle(extras)
            }
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
        }
        val impl = content.impl as InputContentImpl
        val data = ClipData(impl.getDescription(), ClipData.Item(impl.contentUri()))
        val builder: ContentBuilder
        // On API 31 and above the platform builder is used; older versions fill the legacy builder
        // field by field. Both get the same clip and source 2.
        if (sdkInt >= 31) {
            builder = PlatformContentBuilder(data, 2)
        } else {
            val legacyBuilder = LegacyContentBuilder()
            builder = legacyBuilder
            legacyBuilder.clip = data
            legacyBuilder.source = 2
        }
        builder.setLinkUri(impl.linkUri())
        builder.setExtras(extras)
        val payload = builder.build()
        // A null return from performReceiveContent counts as committed. Any non-null remainder
        // makes the commit report false.
        return ViewContentSupport.performReceiveContent(delegate as ContentEditText, payload) == null
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(
        rendererIndex: Int,
        group: TrackGroup,
        formatSupports: IntArray,
    ): List<DefaultTrackSelector.TrackInfo<*>> {
        return DefaultTrackSelector.b(
            delegate as DefaultTrackSelector.Parameters,
            rendererIndex,
            group,
            formatSupports,
        ) as List<DefaultTrackSelector.TrackInfo<*>>
    }

    override fun createAdaptiveTrackSelection(definition: ExoTrackSelection.Definition): ExoTrackSelection {
        return RandomTrackSelection.Factory.a(delegate as RandomTrackSelection.Factory, definition)
    }

    override fun getTarget(context: ComponentContext): Any? {
        return delegate
    }

    override fun get(): ProvidedValue {
        when (kind) {
            0 -> {
                val owner = delegate as ProviderOwner
                return owner.source.obtain()
            }

            else -> {
                val owner = delegate as ProviderOwner
                return owner.source.obtain()
            }
        }
    }

    override fun buildTask(o: Any?): Task<*> {
        return Tasks.d(delegate as ConfigSnapshot)
    }

    override fun invoke(listener: Player.Listener, set: FlagSet) {
        SimpleBasePlayer.y(delegate as SimpleBasePlayer, listener, set)
    }

    override fun onActivityResult(o: Any?) {
        val outcome = o as ActivityOutcome
        // Only result code 113 with a non-null Intent changes the selection; all other results are
        // ignored.
        if (outcome.resultCode == 113) {
            val data = outcome.data
            if (data != null) {
                val activity = delegate as ImageEditorListActivity
                // Edits are made on copies of the selected items. The copied list replaces the
                // view model's list and goes to the adapter at the end, even when no item matches
                // editedUuid.
                val items = activity.uploadViewModel.selectedItems
                    .map { SelectedMedia.copyOf(it) }
                    .toMutableList()
                val updatedUri = data.extras?.getString("updatedVideoURI")
                val editedUuid = data.extras?.getString("editedContentUUID")
                val updatedDuration = data.extras?.getLong("updatedVideoDuration") ?: 0L
                val timeFrom = data.extras?.getLong("timeFromPosition") ?: 0L
                val timeTo = data.extras?.getLong("timeToPosition") ?: 0L
                val media = items.firstOrNull { it.contentUuid == editedUuid }
                if (media != null) {
                    // For an item edited before, the earlier URI is deleted through the content
                    // resolver after the video view is paused and detached. Failures are only
                    // printed, and the update continues.
                    if (media.edited) {
                        val previousUri = media.uri
                        try {
                            activity.binding.videoView.pause()
                            activity.binding.videoView.setVideoURI(null)
                            activity.contentResolver.delete(Uri.parse(previousUri), null, null)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // The edited item gets a new UUID and an empty uploadedUrl. Missing extras
                    // become an empty URI and zero for the duration and trim points.
                    media.contentUuid = UUID.randomUUID().toString()
                    media.uri = updatedUri ?: ""
                    media.uploadedUrl = ""
                    media.duration = updatedDuration
                    media.edited = true
                    media.trimStart = timeFrom
                    media.trimEnd = timeTo
                    val baseContext = activity.application.baseContext
                    val uri = Uri.parse(updatedUri)
                    val size = VideoInfoReader.readSize(baseContext, uri)
                    media.size = Pair(size.width, size.height)
                    // The scroll is posted to the main dispatcher. When this code runs on the main
                    // thread, the scroll happens after the list and adapter are updated below.
                    activity.lifecycleScope.launch(Dispatchers.Main) {
                        activity.scrollToSelectedItem(media)
                    }
                }
                activity.uploadViewModel.selectedItems = items
                activity.videoThumbnailAdapter.submitItems(items)
            }
        }
    }

    @Throws(JSONException::class)
    override fun onDeepLinking(result: DeepLinkResult) {
        val status = result.status
        if (status == DeepLinkResult.Status.FOUND) {
            Log.d("CtApplication", "Deep link found")
            val deepLink = result.deepLink
            try {
                Log.d("CtApplication", "The DeepLink data is: " + deepLink)
            } catch (e: Exception) {
                Log.d("CtApplication", "DeepLink data came back null")
                return
            }
            val deferred = deepLink.isDeferred()
            // Only deferred deep links open a screen; direct links are logged and ignored.
            if (!deferred!!) {
                Log.d("CtApplication", "This is a direct deep link")
                return
            }
            Log.d("CtApplication", "This is a deferred deep link")
            val app = delegate as CtApplication
            try {
                val intent = Intent(app.applicationContext, MainActivity::class.java)
                // The target is https, the configured web host, and deepLinkValue as the path.
                // Every key in the parameter object is appended as a query parameter.
                val builder = Uri.parse("https://" + AppConfig.webHost + deepLink.deepLinkValue).buildUpon()
                val keys = deepLink.AFInAppEventParameterName.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    builder.appendQueryParameter(key, deepLink.AFInAppEventParameterName.getString(key))
                }
                intent.data = builder.build()
                intent.action = "android.intent.action.VIEW"
                intent.flags = 268435456
                intent.putExtra("showSplash", false)
                // The current activity, if any, is finished before MainActivity starts with
                // showSplash set to false.
                app.currentActivity?.finish()
                app.startActivity(intent)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }
            return
        }
        if (status == DeepLinkResult.Status.NOT_FOUND) {
            Log.d("CtApplication", "Deep link not found")
            return
        }
        Log.d("CtApplication", "There was an error getting Deep Link data: " + result.error)
    }

    /**
     * Failure calls the function delegate with null. The function therefore sees the same argument
     * as a success that delivered null.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onFailure(e: Exception) {
        (delegate as (Any?) -> Unit).invoke(null)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(o: Any?) {
        val target = delegate
        when (kind) {
            // Kind 2 passes the result to a function delegate. Every other kind, including 28,
            // hands it to a MainActivityResultHandler.
            2 -> {
                (target as (Any?) -> Unit).invoke(o)
            }

            28 -> {
                (target as MainActivityResultHandler).invoke(o)
            }

            else -> {
                (target as MainActivityResultHandler).invoke(o)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun runTask(): Any? {
        val target = delegate
        when (kind) {
            8 -> {
                val store = target as EventDatabaseStore
                val builder = MetricsBuilder()
                builder.window = null
                builder.sourceMetrics = ArrayList()
                builder.globalMetrics = null
                builder.appNamespace = ""
                val map = HashMap<Any?, Any?>()
                val database = store.getDb()
                database.beginTransaction()
                val report: MetricsReport
                try {
                    report = EventDatabaseStore.tryWithCursor(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf<String>(),
                        ),
                        CursorCallback(store, map, builder, 3),
                    ) as MetricsReport
                    // Marks the transaction successful only after the cursor callback finishes. If
                    // the query or callback throws, endTransaction in finally runs without this
                    // mark and the transaction rolls back.
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return report
            }

            // Example: now = 10,000 ms and eventCleanUpAge = 3,000 ms give a cutoff of 7,000. Rows
            // with timestamp_ms below 7,000 are counted per transport_name, recorded as
            // MESSAGE_TOO_OLD drops, then deleted. Both steps share one transaction.
            9 -> {
                val store = target as EventDatabaseStore
                val cutoff = store.wallClock.now() - store.config.eventCleanUpAge
                val database = store.getDb()
                database.beginTransaction()
                val deleted: Int
                try {
                    val args = arrayOf(cutoff.toString())
                    val cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        args,
                    )
                    try {
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            store.recordDroppedEvents(count, DropReason.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        cursor.close()
                    }
                    // Reuses the same cutoff argument, so exactly the rows just counted are
                    // deleted. The returned value is the number of rows removed.
                    deleted = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return deleted
            }

            10 -> {
                val store = (target as MetricsUploader).metricsStore as EventDatabaseStore
                val database = store.getDb()
                database.beginTransaction()
                try {
                    // Clearing the dropped counts and stamping last_metrics_upload_ms share one
                    // transaction, so either both apply or neither does.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement(
                        "UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.wallClock.now(),
                    ).execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }

            else -> {
                val rescheduler = target as EventRescheduler
                val targets = (rescheduler.eventStore as EventDatabaseStore)
                    .runInTransaction(TransactionCallback(15)) as Iterable<TransportTarget>
                for (transportTarget in targets) {
                    rescheduler.workScheduler.schedule(transportTarget, 1, false)
                }
                return null
            }
        }
    }
}
