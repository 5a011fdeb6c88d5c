/*
 * Builds one LRU-evicted SimpleCache of splash videos the first time obtain is called and hands
 * back the same instance through the shared cache field on later calls.
 */
package splash

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/** The on-disk cache of splash videos (one per process). */
object SplashVideoCacheHolder {
    var cache: Cache? = null

    /**
     * The evictor removes the least recently used entries once the folder passes 50 × 1024 × 1024
     * = 52,428,800 bytes.
     */
    fun obtain(context: Context): Cache =
        cache ?: SimpleCache(
            File(context.cacheDir, "splash_video"),
            LeastRecentlyUsedCacheEvictor(50L * 1024 * 1024),
            StandaloneDatabaseProvider(context),
        ).also { cache = it }
}
