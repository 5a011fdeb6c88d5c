package okio

/**
 * A timeout that never fires; every setter returns this instance unchanged.
 */
internal class NoOpTimeout : Timeout() {
  override fun timeout(timeout: Long): Timeout = this

  /**
   * Never throws, so no deadline is ever reached.
   */
  override fun throwIfReached() {
  }

  override fun deadline(duration: Long): Timeout = this
}
