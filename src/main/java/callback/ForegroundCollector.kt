package callback

import co.kr.garrera.android.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.Continuation

/** Holds the job MainActivity runs while it is started ([job]: launched in onStart, cancelled in onStop). */
class ForegroundCollector(val activity: MainActivity, val owner: MainActivity) {
    var job: Job? = null
}

/** The started-state job of [ForegroundCollector]: the original's collector is not in the code, so it ends at once. */
class ForegroundCollectTask(val registry: ForegroundCollector, val completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}
