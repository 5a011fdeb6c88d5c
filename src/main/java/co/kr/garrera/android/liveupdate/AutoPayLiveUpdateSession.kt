package co.kr.garrera.android.liveupdate

import com.google.gson.annotations.SerializedName as JsonName

/**
 * Persisted session; notificationId keys both the posted notification and its alarm, and
 * dismissedFromState is set only when dismissing an EXPIRED session.
 */
data class AutoPayLiveUpdateSession(
    @JsonName("reservationRef") val reservationRef: String,
    @JsonName("state") val state: AutoPayLiveUpdateState,
    @JsonName("shopName") val shopName: String?,
    @JsonName("shopRef") val shopRef: String?,
    @JsonName("title") val title: String?,
    @JsonName("description") val description: String?,
    @JsonName("shortCriticalText") val shortCriticalText: String?,
    @JsonName("staleDateMs") val staleDateMs: Long?,
    @JsonName("dismissedAt") val dismissedAt: Long?,
    @JsonName("notificationId") val notificationId: Int,
    @JsonName("createdAt") val createdAt: Long,
    @JsonName("dismissedFromState") val dismissedFromState: AutoPayLiveUpdateState?,
    @JsonName("endReceivedAt") val endReceivedAt: Long?
)
