/*
 * Holds the start and end times, title, description and location of one event.
 */
package co.kr.garrera.android

class CalendarRequest(
    val visitDateStart: Long,
    val visitDateEnd: Long,
    val title: String,
    val description: String,
    val eventLocation: String
)
