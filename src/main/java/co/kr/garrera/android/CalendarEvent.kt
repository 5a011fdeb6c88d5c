/*
 * Carries a calendar event's start, end, title, description and location, while the transient
 * bridge reference is left out of serialization.
 */
package co.kr.garrera.android

class CalendarEvent(
    @Transient private val webAppInterface: WebBridge,
    val eventStart: Long,
    val eventEnd: Long,
    val title: String,
    val description: String,
    val eventLocation: String,
)
