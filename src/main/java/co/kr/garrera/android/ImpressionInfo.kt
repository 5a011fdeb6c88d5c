package co.kr.garrera.android

/** The "detectScreenCapture" report: scroll position, recent impressions and the visible text. */
class ImpressionInfo(val scroll: String?, val recentImpr: String?, val textContent: String?)
