package co.kr.garrera.android.liveupdate

import com.google.gson.annotations.SerializedName

/**
 * Each constant is written under its SerializedName string, so keep that string when renaming a
 * constant.
 */
enum class AutoPayLiveUpdateState {
    @SerializedName("PENDING")
    PENDING,
    @SerializedName("REQUESTED")
    REQUESTED,
    @SerializedName("COMPLETED")
    COMPLETED,
    @SerializedName("EXPIRED")
    EXPIRED,
    @SerializedName("DISMISSED")
    DISMISSED,
}
