/*
 * Holds one live update session as it is stored. Each field's Gson name is fixed by
 * SerializedName, so stored data still reads after a property is renamed.
 */
package co.kr.garrera.android.liveupdate

import com.google.gson.annotations.SerializedName

/**
 * The receiver looks sessions up by reservationRef and uses notificationId both as the
 * notification id and the alarm id when dismissing.
 */
data class AutoPayLiveUpdateSession(
    @SerializedName("reservationRef") val reservationRef: String,
    @SerializedName("state") val state: AutoPayLiveUpdateState,
    @SerializedName("shopName") val shopName: String?,
    @SerializedName("shopRef") val shopRef: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("shortCriticalText") val shortCriticalText: String?,
    @SerializedName("staleDateMs") val staleDateMs: Long?,
    @SerializedName("dismissedAt") val dismissedAt: Long?,
    @SerializedName("notificationId") val notificationId: Int,
    @SerializedName("createdAt") val createdAt: Long,
    @SerializedName("dismissedFromState") val dismissedFromState: AutoPayLiveUpdateState?,
    @SerializedName("endReceivedAt") val endReceivedAt: Long?
)
