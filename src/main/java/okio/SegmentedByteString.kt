/*
 * Presents a list of byte-array slices as one ByteString without joining them. The first half of
 * directory holds each segment's running end offset, and the second half holds each segment's
 * start index in its array; for example, slices of 3 and 5 bytes starting at 10 and 0 give [3, 8,
 * 10, 0]. Reads map a logical position to a segment with Segments.binarySearch and then to an
 * array index. Text, lowercasing and serialization first copy the bytes into a flat ByteString.
 */
package okio

import segments.Segments
import util.arrayRangeEquals
import util.checkOffsetAndCount
import java.security.MessageDigest

/**
 * A ByteString backed by a segmented byte array.
 *
 * [directory] holds, for each segment, the cumulative byte count up to its end, followed by
 * each segment's start position within its array.
 */
internal class SegmentedByteString(
  @Transient
  internal val segments: Array<ByteArray>,
  @Transient
  internal val directory: IntArray,
) : ByteString(EMPTY.data) {

  /**
   * Java serialization writes a plain ByteString instead, because segments and directory are
   * transient.
   */
  private fun writeReplace(): Any {
    // Force materialization when serializing.
    return ByteString(toByteArray())
  }

  /**
   * Feeds each slice to the digest in order, using the gap between successive running offsets as
   * its length, so no flat copy is made.
   */
  override fun digest(algorithm: String): ByteString {
    val messageDigest: MessageDigest = MessageDigest.getInstance(algorithm)
    var pos = 0
    for (i in segments.indices) {
      val segmentPos: Int = directory[segments.size + i]
      val nextSegmentOffset: Int = directory[i]
      messageDigest.update(segments[i], segmentPos, nextSegmentOffset - pos)
      pos = nextSegmentOffset
    }
    return ByteString(messageDigest.digest())
  }

  /**
   * The last running offset is the total length.
   */
  override val size: Int
    get() = directory[segments.size - 1]

  override fun utf8(): String = ByteString(toByteArray()).utf8()

  override fun internalArray(): ByteArray = toByteArray()

  override fun getByte(pos: Int): Byte {
    checkOffsetAndCount(directory[segments.size - 1].toLong(), pos.toLong(), 1)
    val segment = Segments.binarySearch(this, pos)
    // With directory [3, 8, 10, 0], when binarySearch picks segment 1 for pos 5, the offset is 3
    // and the start is 0, so the byte read is segments[1][2].
    val segmentOffset = if (segment == 0) 0 else directory[segment - 1]
    val segmentPos: Int = directory[segments.size + segment]
    return segments[segment][pos - segmentOffset + segmentPos]
  }

  override fun startsWith(other: ByteString, byteCount: Int): Boolean {
    if (size - byteCount < 0) return false
    var s = Segments.binarySearch(this, 0)
    var j = 0
    var i = 0
    while (i < byteCount) {
      val segmentOffset = if (s == 0) 0 else directory[s - 1]
      val end = directory[s]
      val length = end - segmentOffset
      val segmentPos: Int = directory[segments.size + s]
      // count stops at the end of the current segment or at byteCount, whichever comes first, so
      // each pass compares one run within a single segment.
      val count = minOf(byteCount, segmentOffset + length) - i
      if (!other.rangeEquals(segments[s], j, i - segmentOffset + segmentPos, count)) return false
      j += count
      i += count
      s++
    }
    return true
  }

  override fun rangeEquals(
    other: ByteArray,
    offset: Int,
    otherOffset: Int,
    byteCount: Int,
  ): Boolean {
    // Offsets or counts out of range return false instead of throwing.
    if (offset < 0 ||
      offset > size - byteCount ||
      otherOffset < 0 ||
      otherOffset > other.size - byteCount
    ) {
      return false
    }
    var s = Segments.binarySearch(this, offset)
    var j = offset
    var oo = otherOffset
    while (j < offset + byteCount) {
      val segmentOffset = if (s == 0) 0 else directory[s - 1]
      val end = directory[s]
      val length = end - segmentOffset
      val segmentPos: Int = directory[segments.size + s]
      val count = minOf(offset + byteCount, segmentOffset + length) - j
      if (!arrayRangeEquals(j - segmentOffset + segmentPos, oo, count, segments[s], other)) {
        return false
      }
      oo += count
      j += count
      s++
    }
    return true
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other is ByteString) {
      // Equal sizes plus a full-length prefix match mean equal contents, whatever the other
      // string's layout.
      return other.size == size && startsWith(other, size)
    }
    return false
  }

  override fun hashCode(): Int {
    // A cached 0 means not yet computed, so contents that hash to 0 are recomputed on every call.
    var result = hashCode
    if (result != 0) return result
    result = 1
    var segmentOffset = 0
    for (s in segments.indices) {
      val segmentPos = directory[segments.size + s]
      val nextSegmentOffset = directory[s]
      val segment = segments[s]
      val segmentSize = segmentPos + (nextSegmentOffset - segmentOffset)
      for (i in segmentPos until segmentSize) {
        result = 31 * result + segment[i]
      }
      segmentOffset = nextSegmentOffset
    }
    hashCode = result
    return result
  }

  override fun toAsciiLowercase(): ByteString = ByteString(toByteArray()).toAsciiLowercase()

  override fun write(buffer: Buffer, byteCount: Int) {
    var s = Segments.binarySearch(this, 0)
    var i = 0
    while (i < byteCount) {
      val segmentOffset = if (s == 0) 0 else directory[s - 1]
      val end = directory[s]
      val length = end - segmentOffset
      val count = minOf(byteCount, segmentOffset + length) - i
      val segmentPos: Int = directory[segments.size + s]
      val pos: Int = segmentPos + i - segmentOffset
      // The new Segment shares the slice's array rather than copying it, and it is marked shared
      // so that SegmentPool.recycle never reuses it.
      val segment = Segment(
        data = segments[s],
        pos = pos,
        limit = pos + count,
        shared = true,
      )
      // An empty buffer gets the segment as a one-element circular list that points at itself;
      // otherwise the segment is pushed after the current tail, which is head's prev.
      if (buffer.head == null) {
        segment.prev = segment
        segment.next = segment.prev
        buffer.head = segment.next
      } else {
        buffer.head!!.prev!!.push(segment)
      }
      i += count
      s++
    }
    buffer.size += byteCount.toLong()
  }

  fun toByteArray(): ByteArray {
    val result = ByteArray(size)
    var resultPos = 0
    var segmentOffset = 0
    for (s in segments.indices) {
      val segmentPos: Int = directory[segments.size + s]
      val nextSegmentOffset: Int = directory[s]
      val segmentSize = nextSegmentOffset - segmentOffset
      segments[s].copyInto(
        destination = result,
        destinationOffset = resultPos,
        startIndex = segmentPos,
        endIndex = segmentPos + segmentSize,
      )
      resultPos += segmentSize
      segmentOffset = nextSegmentOffset
    }
    return result
  }

  override fun toString(): String = ByteString(toByteArray()).toString()

  override fun utf8Unused(): String {
    throw NullPointerException()
  }
}
