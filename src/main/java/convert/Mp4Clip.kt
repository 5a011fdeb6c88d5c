/*
 * Drives media3's Mp4Extractor over a FileChannel. read steps the extractor until it delivers a
 * SeekMap, collecting each track's Format along the way. trim then seeks and re-muxes the
 * extracted samples with Mp4Muxer. Each Track buffers sample bytes in pending until sampleMetadata
 * cuts one sample out and passes it to the sink that trim installs. step answers RESULT_SEEK by
 * repositioning the channel under a fresh input. Callers go through open, which closes the file
 * stream once the block finishes.
 */
package convert

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.mp4.Mp4Extractor
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * Reads an mp4 with media3's extractor: its tracks and length ([read]), or the samples of a time
 * range written to a new mp4 without re-encoding ([trim]). The clip starts at the key frame at or
 * before the start.
 */
@OptIn(UnstableApi::class)
internal class Mp4Clip(private val channel: FileChannel) {
    val formats = ArrayList<Format>()
    var durationUs = C.TIME_UNSET
        private set
    private var seekMap: SeekMap? = null
    private val extractor = Mp4Extractor()
    private var sink: ((Int, Long, Int, ByteArray) -> Unit)? = null
    /**
     * A negative channel read means end of file, which is reported as media3's end-of-input
     * marker.
     */
    private val reader = DataReader { buffer, offset, length ->
        val n = channel.read(ByteBuffer.wrap(buffer, offset, length))
        if (n < 0) C.RESULT_END_OF_INPUT else n
    }
    private var input = DefaultExtractorInput(reader, 0, channel.size())
    private val position = PositionHolder()

    private inner class Track(val index: Int) : TrackOutput {
        val pending = ByteArrayOutputStream()
        override fun format(format: Format) {
            // Pads the list up to index so that formats[index] can be set; index follows the order
            // in which tracks are first seen.
            while (formats.size <= index) formats.add(format)
            formats[index] = format
        }
        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
            val bytes = ByteArray(length)
            val n = input.read(bytes, 0, length)
            if (n == C.RESULT_END_OF_INPUT) return n
            pending.write(bytes, 0, n)
            return n
        }
        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            val bytes = ByteArray(length)
            data.readBytes(bytes, 0, length)
            pending.write(bytes)
        }
        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            val all = pending.toByteArray()
            pending.reset()
            // offset counts the bytes written after this sample ended, so the sample is the size
            // bytes that end at all.size - offset. The trailing bytes go back into pending for the
            // next sample. Example: 100 bytes buffered, size 60, offset 10 gives end 90. The
            // sample is bytes 30..89, and bytes 90..99 stay pending.
            val end = all.size - offset
            pending.write(all, end, offset)
            sink?.invoke(index, timeUs, flags, all.copyOfRange(end - size, end))
        }
    }

    init {
        extractor.init(object : ExtractorOutput {
            val tracks = HashMap<Int, Track>()
            // Extractor ids map to indices 0, 1, 2… in first-seen order, the same order as the
            // formats list and the muxer ids built in trim.
            override fun track(id: Int, type: Int): TrackOutput = tracks.getOrPut(id) { Track(tracks.size) }
            override fun endTracks() {}
            override fun seekMap(seekMap: SeekMap) {
                this@Mp4Clip.seekMap = seekMap
                durationUs = seekMap.durationUs
            }
        })
    }

    /** Reads up to the sample table; false when the file is no readable mp4. */
    fun read(): Boolean {
        // Steps until the seek map arrives; returns false if the input ends first.
        while (seekMap == null) if (!step()) return false
        return formats.isNotEmpty()
    }

    /** The video track's format; null when the file has none or is no readable mp4. */
    fun videoFormat(): Format? = if (read()) formats.firstOrNull { it.width > 0 } else null

    private fun step(): Boolean {
        when (extractor.read(input, position)) {
            Extractor.RESULT_END_OF_INPUT -> return false
            // The extractor asked for a jump. The channel moves to that offset, and a new input
            // starting there keeps input positions equal to file offsets.
            Extractor.RESULT_SEEK -> {
                channel.position(position.position)
                input = DefaultExtractorInput(reader, position.position, channel.size())
            }
        }
        return true
    }

    /** Writes the samples from [startUs] to [endUs] to [out]; [progress] gets 0..100. */
    fun trim(startUs: Long, endUs: Long, out: File, progress: (Int) -> Unit) {
        check(read()) { "not an mp4" }
        // first is the seek point at or before startUs. Its time becomes baseUs, and every written
        // sample is shifted back by that amount.
        val seekPoint = seekMap!!.getSeekPoints(startUs).first
        val baseUs = seekPoint.timeUs
        FileOutputStream(out).use { stream ->
            val muxer = Mp4Muxer.Builder(stream).build()
            val ids = formats.map { muxer.addTrack(it) }
            val done = BooleanArray(formats.size)
            // A sample at or after endUs marks its track done and is not written. A sample before
            // baseUs is dropped. Every other sample is written with time timeUs - baseUs.
            sink = { track, timeUs, flags, data ->
                if (timeUs >= endUs) done[track] = true
                else if (timeUs >= baseUs) {
                    muxer.writeSampleData(ids[track], ByteBuffer.wrap(data), BufferInfo(timeUs - baseUs, data.size, flags))
                    // Percent of the span from baseUs to endUs. Example: baseUs 2,000,000, endUs
                    // 12,000,000 and a sample at 7,000,000 gives 5,000,000·100/10,000,000 = 50.
                    // maxOf keeps the divisor at least 1.
                    progress(((timeUs - baseUs) * 100 / maxOf(1L, endUs - baseUs)).toInt())
                }
            }
            extractor.seek(seekPoint.position, startUs)
            // Loops until every track has reached endUs or the input ends. The interrupt check
            // lets ConvertSession.cancel(true) stop the loop, and ConvertSession catches the
            // InterruptedException.
            while (!done.all { it } && step()) {
                if (Thread.interrupted()) throw InterruptedException()
            }
            muxer.close()
        }
        extractor.release()
    }

    fun release() = extractor.release()

    companion object {
        // The block runs while the stream is open; use closes the stream, and with it the channel,
        // whether the block returns or throws.
        fun <T> open(file: File, block: (Mp4Clip) -> T): T =
            FileInputStream(file).use { block(Mp4Clip(it.channel)) }
    }
}
