/*
 * Groups static helpers in a companion object beside an abstract class whose members are drag,
 * edge and typeface hooks for subclasses. The largest part drives one shared upload dialog.
 * showUploadDialog builds and stores it, showUploadStatus switches it between a reset state and a
 * finished state, and updateUploadProgress moves its percent text and bar forward, so the last two
 * depend on a dialog having been shown first. Other helpers set window and system-bar flags by API
 * level, collect a Flow under an activity lifecycle, convert between hex and bytes, search child
 * views, read a flagged Parcelable and measure the navigation bar.
 */
package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import app.imageselect.binding.TitleSubtitleBindingBase
import app.imageupload.ImageSelectViewModel
import click.ClickUtils
import co.kr.garrera.android.R
import kotlinx.coroutines.flow.Flow

abstract class AppUtils {
    abstract fun onViewDragStateChanged(state: Int)
    abstract fun onViewPositionChanged(changedView: View, left: Int, top: Int)
    abstract fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float)
    abstract fun tryCaptureView(view: View, pointerId: Int): Boolean

    open fun onViewCaptured(view: View, pointerId: Int) {}
    /**
     * Both drag-range hooks default to 0 unless a subclass overrides them.
     */
    open fun getViewVerticalDragRange(): Int = 0
    open fun getViewHorizontalDragRange(view: View): Int = 0
    abstract fun clampViewPositionVertical(child: View, top: Int): Int
    abstract fun clampViewPositionHorizontal(child: View, left: Int): Int
    abstract fun onEdgeTouched(edgeFlags: Int)
    abstract fun onTypefaceChanged(typeface: Typeface, bold: Boolean)

    companion object {
        // This is shared by every caller because it lives in the companion. Only showUploadDialog
        // assigns it, and a second show replaces the reference, so a later dismiss closes only the
        // newest dialog.
        lateinit var uploadDialog: AlertDialog

        fun tintDrawable(drawable: Drawable, color: Int) {
            drawable.setTint(color)
        }

        // Shows or closes the upload dialog.
        fun showUploadDialog(
            activity: Activity,
            show: Boolean,
            viewModel: ImageSelectViewModel? = null,
            confirmCallback: (() -> Any?)? = null,
            cancelCallback: () -> Any?,
            showTitle: Boolean = false
        ) {
            // The confirm callback runs before the dialog is inflated, so its work happens before
            // anything is visible.
            if (show) {
                // Shows the upload dialog.
                confirmCallback?.invoke()
                val layoutInflater = LayoutInflater.from(activity)
                val binding: TitleSubtitleBindingBase = TitleSubtitleBindingBase.inflate(layoutInflater)
                if (showTitle) {
                    binding.subtitleText.text = activity.getString(R.string.file_select_title)
                }
                val alertDialog = AlertDialog.Builder(activity)
                    .setView(binding.getRoot())
                    .create()
                uploadDialog = alertDialog
                // A color of 0 is fully transparent in ARGB, so only the inflated layout's own
                // background shows.
                uploadDialog.window?.setBackgroundDrawable(ColorDrawable(0))

                // Back presses and outside taps cannot close the dialog, so the throttled cancel
                // view is the only built-in way out.
                uploadDialog.setCancelable(false)
                uploadDialog.setCanceledOnTouchOutside(false)
                uploadDialog.show()
                // When the view model already holds file items and no title was asked for, the
                // dialog opens straight in its finished state.
                if (viewModel != null && !showTitle && !viewModel.fileItems.value.isEmpty()) {
                    showUploadStatus(activity, true, viewModel)
                }

                ClickUtils.setOnThrottledClickListener(binding.cancelTextView) { cancelCallback.invoke() }
            } else if (::uploadDialog.isInitialized) {
                uploadDialog.dismiss()
            }
        }

        fun showUploadStatus(
            activity: Activity,
            isComplete: Boolean,
            uploadViewModel: ImageSelectViewModel
        ) {
            // This reads the lateinit field without an initialization check, so showUploadDialog
            // must run first or the call throws.
            val dialog = uploadDialog
            val percentText = dialog.findViewById<TextView>(R.id.upload_percent)
            val actionText = dialog.findViewById<TextView>(R.id.upload_action)
            val lottie = dialog.findViewById<LottieAnimationView>(R.id.success_animation)

            if (isComplete) {
                percentText.visibility = View.GONE
                actionText.text = activity.getString(R.string.upload_finish)
                lottie.visibility = View.VISIBLE
                lottie.playAnimation()
            } else {
                percentText.visibility = View.VISIBLE
                percentText.text = "0%"
                actionText.text = activity.getString(R.string.upload_del)
                // Resetting the bar to 0 lets updateUploadProgress accept values from 1 again,
                // because that method only ever moves the bar upward.
                dialog.findViewById<ProgressBar>(R.id.del_progress_bar).progress = 0
                lottie.pauseAnimation()
                lottie.visibility = View.GONE
                // The view model's progress is reset as well, so the dialog and the model agree on
                // the starting point.
                uploadViewModel.updateProgress(false, 0)
            }
        }

        fun updateUploadProgress(activity: Activity, percent: Int) {
            if (::uploadDialog.isInitialized) {
                val dialog = uploadDialog
                val percentText = dialog.findViewById<AppCompatTextView>(R.id.upload_percent)
                val bar = dialog.findViewById<ProgressBar>(R.id.del_progress_bar)
                // Any value of 100 or more is clamped to 100. Values from 1 to 99 are applied only
                // when they exceed the bar's current progress: with the bar at 40, a percent of 30
                // is ignored and 55 is shown. A value of 0 or below never changes anything.
                if (percent >= 100) {
                    percentText.setText(String.format(activity.getString(R.string.upload_schedule), 100))
                    bar.progress = 100
                } else if (percent in 1..99 && percent > bar.progress) {
                    percentText.setText(String.format(activity.getString(R.string.upload_schedule), percent))
                    bar.progress = percent
                }
            }
        }

        fun enterImmersiveMode(activity: Activity) {
            // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen's normal limits, and on
            // API 30 and higher decor fitting is turned off so content draws behind the system
            // bars.
            activity.window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.window?.let { WindowCompat.setDecorFitsSystemWindows(it, false) }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    val insetsController = activity.window?.insetsController
                    insetsController?.show(WindowInsets.Type.statusBars())
                    insetsController?.let { it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_DEFAULT }
                }
            }
        }

        fun collectFlowInLifecycle(lifecycleOwner: AppCompatActivity, flow: Flow<*>, callback: (Any?) -> Any?) {
            val scope = lifecycleOwner.lifecycleScope
            // launchWhenStarted runs the collection only while the lifecycle is at least STARTED
            // and cancels it when the owner is destroyed. Each call starts a new coroutine, and
            // the callback's return value is discarded.
            scope.launchWhenStarted { flow.collect { callback(it) } }
        }

        // Passing true for fullscreen hides the bars and passing false shows them.
        fun setSystemBarsVisible(activity: AppCompatActivity, fullscreen: Boolean, decorView: View?) {
            val window = activity.window
            val attrs = window.attributes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val controller = window.insetsController
                if (fullscreen) {
                    controller?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    // While hidden, the bars can reappear briefly through a swipe.
                    controller?.let { it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE }
                } else {
                    controller?.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    decorView?.windowInsetsController?.show(
                        WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
                    )
                }
            } else {
                if (fullscreen) {
                    attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
                } else {
                    attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                    // Setting this to 0 clears every system UI visibility flag on the decor view,
                    // not just the fullscreen one.
                    decorView?.systemUiVisibility = 0
                }
            }
            // The attributes are written back so the changed flags reach the window. On API 30 and
            // higher they are unchanged and are reassigned anyway.
            window.attributes = attrs
        }
        fun hexToBytes(hex: String): ByteArray {
            // Character.digit accepts both upper- and lower-case digits. For example, "0aFF" gives
            // 0*16+10=10 and 15*16+15=255, which toByte stores as -1.
            require(hex.length % 2 == 0) { "Expected a string of even length" }
            val result = ByteArray(hex.length / 2)
            for(i in result.indices) {
                val firstByte = Character.digit(hex[2*i], 16)
                val secondByte = Character.digit(hex[2*i + 1], 16)
                require(firstByte != -1 && secondByte != -1) { "input is not hexadecimal" }
                result[i] = (firstByte*16 + secondByte).toByte()
            }
            return result
        }

        // Only descendants are searched, each direct child's subtree in order, and the first match
        // is returned. The parent itself never matches, and a parent that is not a ViewGroup gives
        // null.
        fun findChildViewById(parent: View, id: Int): View? {
            if (parent !is ViewGroup) return null

            for (i in 0 until parent.childCount) {
                val view: View? = parent.getChildAt(i).findViewById(id)
                if (view != null) return view
            }
            return null
        }

        fun readNullableParcelable(parcel: Parcel, creator: Parcelable.Creator<*>): Any? {
            // A leading int acts as a presence flag: any nonzero value means an object follows and
            // is built by the creator, while 0 means null and nothing more is read.
            return if (parcel.readInt() != 0) creator.createFromParcel(parcel) else null
        }

        /**
         * Throws an [IllegalStateException] with [message] if [value] is false.
         */
        fun requireState(message: String?, value: Boolean) {
            // A null message becomes the text "null" through toString.
            check(value) { message.toString() }
        }



        fun bytesToHex(bytes: ByteArray): String {
            val hexDigits = "0123456789abcdef"
            val result = StringBuilder(2 * bytes.size)
            for (byte in bytes) {
                // Masking with 0xff maps a negative byte to 0..255, so -1 becomes 255 and prints
                // as "ff". A byte of 26 gives 26/16=1 and 26%16=10, which is "1a".
                val value: Int = byte.toInt() and 0xff
                result.append(hexDigits[value / 16])
                result.append(hexDigits[value % 16])
            }

            return result.toString()
        }


        fun getNavigationBarHeight(activity: AppCompatActivity): Int {
            val hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey()
            val hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
            // Devices that report a physical back or menu key are treated as having no on-screen
            // bar, so the result is 0.
            if (hasBackKey || hasMenuKey) return 0
            val res = activity.getResources()
            val orientation: Int = res.getConfiguration().orientation

            val isLargeScreen: Boolean =
                (activity.getResources().getConfiguration().screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                        Configuration.SCREENLAYOUT_SIZE_LARGE

            // Any orientation other than portrait takes the landscape branches. Smaller landscape
            // screens use the bar's width, which fits a bar placed at the side, and large ones use
            // the landscape height.
            val resourceName = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                "navigation_bar_height"
            } else if (!isLargeScreen) {
                "navigation_bar_width"
            } else {
                "navigation_bar_height_landscape"
            }

            // getIdentifier returns 0 when the system dimension does not exist, and that case also
            // yields 0.
            val resourceId = res.getIdentifier(resourceName, "dimen", "android")
            return if (resourceId > 0) res.getDimensionPixelSize(resourceId) else 0
        }

        fun buildPerformanceConsoleUrl(projectId: String, appId: String): String {
            // The ids are inserted without escaping, and the app id is given an "android:" prefix.
            return "https://console.firebase.google.com/project/$projectId/performance/app/android:$appId"
        }


    }
}
