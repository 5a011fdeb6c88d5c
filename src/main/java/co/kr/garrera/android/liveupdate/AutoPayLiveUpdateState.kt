package co.kr.garrera.android.liveupdate

import com.google.gson.annotations.SerializedName as JsonName

/**
 * Each constant is written under its JsonName string, so keep that string when renaming a
 * constant.
 */
enum class AutoPayLiveUpdateState {
    @JsonName("PENDING")
    PENDING,
    @JsonName("REQUESTED")
    REQUESTED,
    @JsonName("COMPLETED")
    COMPLETED,
    @JsonName("EXPIRED")
    EXPIRED,
    @JsonName("DISMISSED")
    DISMISSED,
}
