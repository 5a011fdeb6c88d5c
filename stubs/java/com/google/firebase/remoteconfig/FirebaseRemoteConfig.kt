// Stand-in for Firebase Remote Config (served, but it starts only as a component of the default FirebaseApp that the
// merged manifest registers, and its values come from Google's servers): a fetch brings the values of the settings
// `remote_config_<key>` (res/values/settings.xml) for the keys the app knows, or those a test puts in serverValues.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

class FirebaseRemoteConfig private constructor() {
    /** Values the config server holds beyond the settings; only a test's own call puts any here. */
    val serverValues = HashMap<String, String>()
    private val defaults = HashMap<String, String>()
    private val active = HashMap<String, String>()
    private var fetched: Map<String, String>? = null

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        defaults.forEach { (key, value) -> this.defaults[key] = value.toString() }
        return Tasks.forResult(null)
    }

    fun fetchAndActivate(): Task<Boolean> {
        val context = FirebaseApp.getInstance().applicationContext
        val values = HashMap<String, String>()
        for (key in defaults.keys + serverValues.keys) {
            val id = context.resources.getIdentifier("remote_config_$key", "string", context.packageName)
            if (id != 0) values[key] = context.getString(id)
        }
        values.putAll(serverValues)
        fetched = values
        return activate()
    }

    /** Makes the last fetched values active; false when nothing new was fetched. */
    fun activate(): Task<Boolean> {
        val values = fetched ?: return Tasks.forResult(false)
        fetched = null
        active.clear()
        active.putAll(values)
        return Tasks.forResult(true)
    }

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    fun getLong(key: String): Long = getString(key).toLongOrNull() ?: 0L

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
