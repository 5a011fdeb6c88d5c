package co.kr.garrera.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 스플래시 화면을 숨기고 상태바를 다시 표시한 뒤, 필요하면 알림 권한 요청을 시작한다.
 */
suspend fun revealSplash(activity: MainActivity) {
    // Waits 150 ms before swapping the splash views, then another 50 ms before restoring the
    // status bar.
    delay(150L)
    activity.viewBinding.relativeContainer.visibility = View.VISIBLE
    activity.viewBinding.splashContainer.visibility = View.GONE
    Log.d("SPLASH_V3", "splashLayout GONE, isSplashUIHidden=true")

    // splashUiHidden is set before sendWebViewVisibilityCallback() runs.
    activity.splashUiHidden = true
    activity.sendWebViewVisibilityCallback()

    delay(50L)

    val window = activity.window
    window.statusBarColor = activity.getColor(R.color.white)
    // SDK 30+ 확인
    if (Build.VERSION.SDK_INT >= 30) {
        val insetsController = window.insetsController
        if (insetsController != null) {
            insetsController.show(WindowInsets.Type.statusBars())
        }
        // 패딩 리스너 및 패딩 제거
        activity.window.decorView.setOnApplyWindowInsetsListener(null)
        // The listener is cleared first so that insets cannot reapply padding after it is zeroed.
        activity.window.decorView.setPadding(0, 0, 0, 0)
    } else {
        // Deprecated systemUiVisibility 플래그 제거
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    // FLAG_LAYOUT_NO_LIMITS 해제
    window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

    // POST_NOTIFICATIONS is a runtime permission only from API 33.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (!activity.notificationPermissionAsked) {
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // notificationPermissionAsked is set in both branches, so this check runs once.
                activity.notificationPermissionAsked = true
            } else {
                activity.notificationPermissionAsked = true   // 중복 요청 방지
                // Runs in a new Main scope, not tied to the caller's coroutine.
                CoroutineScope(Dispatchers.Main).launch(
                    block = NotificationPermissionRequest(2, null) as suspend CoroutineScope.() -> Unit
                )
            }
        }
    }
}
