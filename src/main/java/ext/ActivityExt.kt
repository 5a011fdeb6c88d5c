package ext

import androidx.appcompat.app.AppCompatActivity
import app.ui.AppUtils
import kotlinx.coroutines.flow.Flow

/** AppUtils' screen helpers as extensions of the activity that calls them. */
fun AppCompatActivity.collectFlowInLifecycle(flow: Flow<*>, callback: (Any?) -> Any?) =
    AppUtils.collectFlowInLifecycle(this, flow, callback)

fun AppCompatActivity.enterImmersiveMode() = AppUtils.enterImmersiveMode(this)

fun AppCompatActivity.getNavigationBarHeight(): Int = AppUtils.getNavigationBarHeight(this)
