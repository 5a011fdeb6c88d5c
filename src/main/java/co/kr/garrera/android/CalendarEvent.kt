package co.kr.garrera.android

/**
 * The start and end times are passed through unchanged as Long values.
 */
class CalendarEvent(
    private val webAppInterface: WebAppInterface,
    val eventStart: Long,
    val eventEnd: Long,
    val title: String,
    val description: String,
    val eventLocation: String,
)
