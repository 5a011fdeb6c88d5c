// Stand-in for Firebase Remote Config's settings (see FirebaseRemoteConfig.kt): the fetch interval the app sets.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var interval = 43200L

        fun setMinimumFetchIntervalInSeconds(seconds: Long): Builder {
            interval = seconds
            return this
        }

        fun build() = FirebaseRemoteConfigSettings(interval)
    }
}
