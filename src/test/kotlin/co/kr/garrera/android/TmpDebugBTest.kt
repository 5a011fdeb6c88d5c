package co.kr.garrera.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class TmpDebugBTest : BridgeTestBase() {
    @Test
    @Config(shadows = [ScaledWebView::class])
    fun dbg() {
        val w = activity.viewBinding.webView
        w.requestLayout()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        System.out.println("DBG w=${w.width} h=${w.height} scale=${w.scale}")
        try {
            val b = android.graphics.Bitmap.createBitmap(w.width, w.height, android.graphics.Bitmap.Config.ARGB_8888)
            w.draw(android.graphics.Canvas(b))
            val c = android.graphics.Bitmap.createBitmap(b, 0, 0, 10, 10)
            System.out.println("DBG uri=" + activity.saveBitmapToCache(c))
        } catch (e: Exception) { e.printStackTrace(System.out) }
    }
}
