package okio

import java.util.concurrent.atomic.AtomicReference

/** A collection of unused segments. */
internal object SegmentPool {
  /** The maximum number of bytes to pool. */
  const val MAX_SIZE: Int = 64 * 1024

  /** The size of each segment in bytes. */
  const val SEGMENT_SIZE: Int = 8192

  /**
   * Special sentinel segment that indicates the pool is locked for taking.
   *
   * Use [AtomicReference.getAndSet] to lock the pool. Every locking invocation needs
   * to make sure the pool is unlocked again by [AtomicReference.set] the pool back
   * to a proper Segment or null after finishing the operation.
   */
  private val SENTINEL = Segment(ByteArray(0), pos = 0, limit = 0, shared = false)

  /**
   * The number of hash buckets: the highest power of two not above twice the
   * processor count minus one.
   */
  private val HASH_BUCKET_COUNT: Int =
    Integer.highestOneBit(Runtime.getRuntime().availableProcessors() * 2 - 1)

  /** Hash buckets, each an atomically updated linked-list-based stack. */
  private val hashBuckets: Array<AtomicReference<Segment?>> = Array(HASH_BUCKET_COUNT) {
    AtomicReference()
  }

  /**
   * Shared segments are never pooled, so the Buffer that holds them keeps sole use of their
   * arrays.
   */
  fun recycle(segment: Segment) {
    require(segment.next == null && segment.prev == null)
    if (segment.shared) return // This segment cannot be recycled.
    // The mask works because the bucket count is a power of two. With 8 processors, 15 rounds down
    // to 8 buckets, and thread id 13 maps to 13 and 7 = 5.
    val hashBucketIndex = (Thread.currentThread().id and (HASH_BUCKET_COUNT - 1).toLong()).toInt()
    val hashBucket = hashBuckets[hashBucketIndex]
    val oldTop: Segment? = hashBucket.get()
    // The sentinel means a take holds this bucket, so the segment is dropped instead of waiting.
    if (oldTop === SENTINEL) return // Pool is closed, throw segment away.
    val oldTotalSize = oldTop?.limit ?: 0
    // The bucket is full at 65536 / 8192 = 8 segments.
    if (oldTotalSize >= MAX_SIZE) return // Pool is full, throw segment away.
    segment.next = oldTop
    segment.pos = 0
    // The top segment's limit holds the bucket's total byte count.
    segment.limit = oldTotalSize + SEGMENT_SIZE
    // This retries only while the top is still oldTop, since any other top would make the stored
    // total wrong.
    do {
      if (hashBucket.compareAndSet(oldTop, segment)) return // Successfully recycled segment.
    } while (hashBucket.get() === oldTop)
    // The bucket changed meanwhile, so the segment is dropped.
    segment.next = null
  }

  fun take(): Segment {
    val hashBucketIndex = (Thread.currentThread().id and (HASH_BUCKET_COUNT - 1).toLong()).toInt()
    val hashBucket = hashBuckets[hashBucketIndex]
    // Swapping in the sentinel locks the bucket, and every path below must set it back.
    val top: Segment? = hashBucket.getAndSet(SENTINEL)
    if (top === SENTINEL) return Segment() // Pool is closed. Allocate a new empty segment.
    if (top == null) {
      // No segment in the bucket, so set it back to null again and return new empty segment.
      hashBucket.set(null)
      return Segment()
    }
    // Unlocks the bucket, and the next segment's limit already holds the remaining total.
    hashBucket.set(top.next)
    top.next = null
    top.limit = 0 // Clear the bucket total held in limit.
    return top
  }
}
